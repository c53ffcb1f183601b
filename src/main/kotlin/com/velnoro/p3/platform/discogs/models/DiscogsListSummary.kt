package com.velnoro.p3.platform.discogs.models

import kotlinx.serialization.Serializable

/** A list as the lists page names it; its items come from the list detail. */
@Serializable
data class DiscogsListSummary(
    val id: Int,
    val name: String,
)
