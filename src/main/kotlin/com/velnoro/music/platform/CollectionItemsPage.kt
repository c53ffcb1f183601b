package com.velnoro.music.platform

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ── Collection list response ────────────────────────────────────────────────
/** One page of collection items; [moreAvailable] tells whether further pages exist. */
@Serializable
data class CollectionItemsPage(
    val items: List<Tralbum> = emptyList(),
    @SerialName("more_available") val moreAvailable: Boolean = false,
    val tracklists: Map<String, List<CollectionTracklistEntry>>? = null,
)
