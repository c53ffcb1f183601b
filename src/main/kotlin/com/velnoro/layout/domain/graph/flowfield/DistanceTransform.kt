package com.velnoro.layout.domain.graph.flowfield

/** How a similarity becomes a layout distance. */
enum class DistanceTransform {
    /** `-ln(similarity)` */
    NEGATIVE_LOG,

    /** `1 - similarity` */
    LINEAR,
}
