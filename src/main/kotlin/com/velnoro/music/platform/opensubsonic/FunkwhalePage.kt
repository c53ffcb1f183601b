/*
 * Serializable generic page of results with an optional next-page link.
 */
package com.velnoro.music.platform.opensubsonic

import kotlinx.serialization.Serializable

@Serializable
internal data class FunkwhalePage<T>(
    val results: List<T> = emptyList(),
    val next: String? = null,
) {
    override fun toString(): String =
        "FunkwhalePage(results=$results, next=$next)"
}
