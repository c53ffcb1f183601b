package com.velnoro.p3.domain.publicview.curation

import kotlinx.serialization.Serializable

/**
 * Curated collection of track IDs.
 */
@Serializable
data class CuratedList(
    val id: String,
    val name: String,
    val kind: CuratedListKind,
    val lineupSetId: String? = null,
    val trackIds: List<String>,
)
