package com.velnoro.p3.domain.publicview

import kotlinx.serialization.Serializable

/**
 * A surface in a snapshot: its id, kind and world bounds, plus an *optional* background artifact.
 */
@Serializable
data class SnapshotSurface(
    val id: String,
    val kind: SurfaceKind,
    val worldBounds: WorldRect,
    val background: SnapshotBackground? = null,
)
