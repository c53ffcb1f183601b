/*
 * Pairs a serializable name with integer versions, which default to an empty list when absent.
 */
package com.velnoro.p3.platform.subsonic

import kotlinx.serialization.Serializable

@Serializable
data class SubsonicExtension(
    val name: String,
    val versions: List<Int> = emptyList(),
)
