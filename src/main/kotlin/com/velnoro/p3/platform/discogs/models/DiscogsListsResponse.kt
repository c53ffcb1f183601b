package com.velnoro.p3.platform.discogs.models

import kotlinx.serialization.Serializable

/** One page of the user's lists (GET /users/{username}/lists). */
@Serializable
data class DiscogsListsResponse(
    val pagination: DiscogsPagination,
    val lists: List<DiscogsListSummary>,
)
