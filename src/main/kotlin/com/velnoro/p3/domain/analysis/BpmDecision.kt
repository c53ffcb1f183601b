package com.velnoro.p3.domain.analysis

/** Result of the analyser's BPM decision. */
data class BpmDecision(
    // The final estimate.
    val bpm: Float,
    // Histogram centroid.
    val centroidBpm: Float,
    // The winning histogram bin.
    val winningBinBpm: Int,
    // Confidence of the estimate.
    val confidence: Float,
    // True when the estimate was snapped.
    val snapped: Boolean,
    // Whether, and why, the estimate was snapped.
    val snapReason: String,
    // True when the family prior adjusted the estimate.
    val familyAdjusted: Boolean,
    // Whether, and why, the family prior applied.
    val familyReason: String,
    // Top histogram peaks.
    val topPeaks: List<BpmHistogramPeak>,
    // Top salience-weighted histogram peaks.
    val topSalienceWeightedPeaks: List<BpmHistogramPeak>,
)
