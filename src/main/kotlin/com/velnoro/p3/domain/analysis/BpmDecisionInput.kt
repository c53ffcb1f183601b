package com.velnoro.p3.domain.analysis

/** Input to the BPM decision. */
data class BpmDecisionInput(
    val bins: DoubleArray,
    val salienceWeightedBins: DoubleArray?,
    val winningBin: Int,
    val centroidBpm: Double,
    val confidence: Float,
)
