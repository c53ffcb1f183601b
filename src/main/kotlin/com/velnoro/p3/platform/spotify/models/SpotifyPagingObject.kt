/*
 * Generic serializable page of items, where next and total default to null when missing from
 * decoded input.
 */
package com.velnoro.p3.platform.spotify.models

import kotlinx.serialization.Serializable

@Serializable
data class SpotifyPagingObject<T>(
    val items: List<T>,
    val next: String? = null,
    val total: Int? = null,
) {
    companion object;
}
