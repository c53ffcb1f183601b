package com.velnoro.p3.domain.analysis

/**
 * BPM histogram diagnostics of an analysis.
 */
data class BpmDiagnostics(
    val onsetCount: Int,
    val onsetSalience: OnsetSalienceSummary?,
    val winningBinBpm: Int,
    val centroidBpm: Float,
    val snappedBpm: Float,
    val snapReason: String,
    val familyAdjusted: Boolean,
    val familyReason: String,
    val topPeaks: List<BpmHistogramPeak>,
    val topSalienceWeightedPeaks: List<BpmHistogramPeak>,
)
