package com.velnoro.p3.platform.discogs.models

import kotlinx.serialization.Serializable

/** Paging block of Discogs list responses: [items] is the total item count, [pages] the page count. */
@Serializable
data class DiscogsPagination(
    val pages: Int,
    val items: Int,
)
