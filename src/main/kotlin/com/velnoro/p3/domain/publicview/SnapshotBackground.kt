package com.velnoro.p3.domain.publicview

import kotlinx.serialization.Serializable

/**
 * Background image for a snapshot: the image [url] and the [worldRect] it
 * covers, with an optional [attribution].
 */
@Serializable
public data class SnapshotBackground(
    public val url: String,
    public val worldRect: WorldRect,
    public val attribution: String? = null,
)
