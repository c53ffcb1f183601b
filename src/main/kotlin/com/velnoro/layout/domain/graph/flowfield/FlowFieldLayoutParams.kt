/*
 * Groups the serializable settings for flow-field generation into one value: a parameter version,
 * a seed, and five nested parameter groups for co-occurrence, embedding, placement, flow and
 * terrain. The companion object holds a shared default instance with a ready-made set of values.
 */
package com.velnoro.layout.domain.graph.flowfield

import kotlinx.serialization.Serializable

/**
 * Layout parameters for Flow-Field generation.
 */
@Serializable
data class FlowFieldLayoutParams(
    val paramsVersion: Int,
    val seed: Int,
    val cooccurrence: CooccurrenceParams,
    val embedding: EmbeddingParams,
    val placement: PlacementParams,
    val flow: FlowParams,
    val terrain: TerrainParams
) {
    /**
     * Default passes every nested group's values positionally. If a constructor parameter in one
     * of those classes is reordered and the types still match, values land in the wrong fields
     * with no compile error.
     */
    companion object {
        /**
         * Default parameters.
         */
        val Default = FlowFieldLayoutParams(
            paramsVersion = 5,
            seed = 42,
            cooccurrence = CooccurrenceParams(
                SimilarityMeasure.JACCARD,
                DistanceTransform.LINEAR,
                0.6,
                0.01
            ),
            embedding = EmbeddingParams(
                EmbeddingMethod.FORCE,
                451,
                0.35,
                0.25,
                1.0,
                0.0,
                0.5,
                0.15,
                12.5
            ),
            placement = PlacementParams(
                4,
                0.9,
                0,
                0.02,
                23.25
            ),
            flow = FlowParams(
                2.5,
                0.0,
                24,
                0.6,
                25.0,
                -0.15
            ),
            terrain = TerrainParams(
                512,
                0.016666666666666666
            )
        )
    }
}
