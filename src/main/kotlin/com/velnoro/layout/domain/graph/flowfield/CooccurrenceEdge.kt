package com.velnoro.layout.domain.graph.flowfield

/**
 * One edge of a co-occurrence graph between the nodes with ids [a] and [b].
 *
 * [similarity] is the statistic measured per [SimilarityMeasure]; [distance] is that
 * similarity transformed into a layout distance (see [DistanceTransform]) — larger means
 * farther apart in the layout.
 */
data class CooccurrenceEdge(
    val a: String,
    val b: String,
    val similarity: Double,
    val distance: Double,
)
