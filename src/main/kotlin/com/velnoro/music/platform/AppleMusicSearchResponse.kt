/*
 * Models a serializable search response: a result count alongside the list of decoded search
 * results.
 */
package com.velnoro.music.platform

import kotlinx.serialization.Serializable

@Serializable
data class AppleMusicSearchResponse(
    val resultCount: Int,
    val results: List<AppleMusicSearchResult>,
)
