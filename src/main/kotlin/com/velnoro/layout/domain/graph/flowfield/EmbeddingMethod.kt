package com.velnoro.layout.domain.graph.flowfield

/** Method that embeds the co-occurrence graph in the plane. */
enum class EmbeddingMethod {
    /** Deterministic force-directed embedding. */
    FORCE,
}
