package com.velnoro.p3.platform.discogs.models

import kotlinx.serialization.Serializable

/** Full list detail, including its items. */
@Serializable
data class DiscogsListDetailResponse(
    val id: Int,
    val name: String,
    val description: String? = null,
    val `public`: Boolean,
    val items: List<DiscogsListItem>,
)
