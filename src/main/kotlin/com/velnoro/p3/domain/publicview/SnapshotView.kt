package com.velnoro.p3.domain.publicview

import kotlinx.serialization.Serializable

/**
 * A single view, identified by its [slug], together with its presentation.
 */
@Serializable
data class SnapshotView(
    val slug: String,
    val presentation: PublicViewPresentation,
)
