/*
 * Serializable index holding track strings and album-keyed string lists, both defaulting to empty.
 */
package com.velnoro.platform.bandcampdownloads

import kotlinx.serialization.Serializable

@Serializable
data class BandcampDeviceIndexDto(
    val tracks: List<String> = emptyList(),
    val albums: Map<String, List<String>> = emptyMap(),
)
