package com.velnoro.music.platform

import kotlinx.serialization.Serializable

// ── Collection ──────────────────────────────────────────────────────────────

/** Collection response holding the tralbums and their tracklists. */
@Serializable
data class CollectionResponse(
    val tralbums: List<Tralbum>? = null,
    val tracklists: Map<String, List<CollectionTracklistEntry>>? = null,
)
