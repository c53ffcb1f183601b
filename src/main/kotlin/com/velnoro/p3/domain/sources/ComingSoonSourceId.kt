package com.velnoro.p3.domain.sources

/** Id of a source listed as coming soon; the list is empty, so no id is named yet. */
enum class ComingSoonSourceId
