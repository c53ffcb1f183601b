package com.velnoro.p3.domain.publicview

import kotlinx.serialization.Serializable

/**
 * The map/photo image the view is rendered over.
 *
 * @property url Full URL of the image / tile layer.
 * @property bounds Geographic bounds when the background is georeferenced.
 * @property worldRect Image-pixel rect when the background is a floor plan.
 * @property attribution Attribution text required for the imagery source.
 */
@Serializable
data class SurfaceBackground(
    val url: String,
    val bounds: GeoBounds? = null,
    val worldRect: WorldRect? = null,
    val attribution: String? = null,
)
