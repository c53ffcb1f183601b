/*
 * Decodes one page of collection results, pairing its pagination details with that page's items.
 */
package com.velnoro.p3.platform.discogs.models

import kotlinx.serialization.Serializable

@Serializable
data class DiscogsCollectionResponse(
    val pagination: DiscogsPagination,
    val releases: List<DiscogsCollectionItem>
)
