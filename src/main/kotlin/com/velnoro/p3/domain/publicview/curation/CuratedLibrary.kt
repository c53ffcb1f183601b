package com.velnoro.p3.domain.publicview.curation

import kotlinx.serialization.Serializable

/**
 * The versioned, curated payload: tracks and lists as plain serializable data.
 */
@Serializable
data class CuratedLibrary(
    val version: Int = 1,
    val tracks: List<CuratedTrack>,
    val lists: List<CuratedList>,
)
