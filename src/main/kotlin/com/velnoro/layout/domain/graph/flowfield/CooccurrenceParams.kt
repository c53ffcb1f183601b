package com.velnoro.layout.domain.graph.flowfield

import kotlinx.serialization.Serializable

/**
 * Parameters for the co-occurrence layout.
 */
@Serializable
data class CooccurrenceParams(
    val similarity: SimilarityMeasure,

    val distanceTransform: DistanceTransform,

    val giantListCoverage: Double,

    val minSimilarity: Double,
)
