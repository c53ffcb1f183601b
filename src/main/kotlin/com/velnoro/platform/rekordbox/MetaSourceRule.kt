package com.velnoro.platform.rekordbox

import com.velnoro.djlibrary.domain.core.Source

/**
 * Assigns a source to the values that a predicate accepts.
 *
 * @param matches the predicate tested against a value.
 * @param source  the [Source] produced when [matches] is true.
 */
data class MetaSourceRule(
    val matches: (String) -> Boolean,
    val source: Source
)
