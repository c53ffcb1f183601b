package com.velnoro.app.domain.sync

import kotlinx.serialization.Serializable

/** Remembered per-tag counts. [complete] marks whether [byTag] covers every tag. */
@Serializable
data class RememberedCounts(val complete: Boolean, val byTag: Map<String, Int>)
