package com.velnoro.layout.domain.graph.flowfield

import kotlinx.serialization.Serializable

/**
 * Parameters for an embedding run, including which [EmbeddingMethod] to use.
 */
@Serializable
data class EmbeddingParams(
    val method: EmbeddingMethod,

    /** Number of position-update passes. */
    val iterations: Int,

    /** Resting spring length in world units. */
    val idealEdgeLength: Double,

    /** Repulsion coefficient between nodes. */
    val repulsion: Double,

    /** Spring coefficient along edges. */
    val springStrength: Double,

    /** Pull toward the origin. */
    val centering: Double = 0.0,

    /** Minimum distance kept between nodes. */
    val minSeparation: Double = 0.0,

    /** Scale of the anchor-ring radius. */
    val anchorRadiusScale: Double,

    /** Upper bound on the anchor-ring radius. */
    val maxAnchorRadius: Double = 0.0
)
