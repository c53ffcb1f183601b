/*
 * Pairs one page of wants with its pagination data; decoding needs both fields present.
 */
package com.velnoro.p3.platform.discogs.models

import kotlinx.serialization.Serializable

/**
 * Discogs Wantlist API response structure
 */
@Serializable
data class DiscogsWantlistResponse(
    val pagination: DiscogsPagination,
    val wants: List<DiscogsWantlistItem>,
) {
    /**
     * Empty companion object allows companion extension functions.
     */
    companion object;
}
