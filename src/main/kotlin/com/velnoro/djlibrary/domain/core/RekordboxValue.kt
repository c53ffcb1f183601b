package com.velnoro.djlibrary.domain.core

/**
 * One source's BPM and key reading; either may be null.
 */
data class RekordboxValueInput(
    val sourceType: SourceType,
    val sourceId: Long,
    val idAtSource: String,
    val bpm: Float?,
    val key: String?,
)

/** The name that metadata operations use for [RekordboxValueInput]. */
typealias RekordboxValue = RekordboxValueInput
