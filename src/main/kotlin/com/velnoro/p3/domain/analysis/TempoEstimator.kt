/*
 * Turns a tempo histogram, with its winning bin and centroid, into a reported BPM plus a record of
 * how it was chosen. estimate first asks resolveFamily whether a related tempo (half, double, 2/3,
 * 3/2 or 3/4) has stronger support in the salience-weighted histogram and, if so, moves the
 * winning bin and centroid there. explainSnap then decides between the nearest whole BPM and the
 * centroid rounded to a tenth, and estimate reads that decision back from the returned reason
 * text. The object keeps no state, and its helpers read only the arrays passed in.
 * sumHistogramAround, the one other public method, supplies the windowed support sums used
 * throughout.
 */
package com.velnoro.p3.domain.analysis

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Estimates tempo from histogram peaks and bounded tempo-family context.
 *
 * Histogram bin 0 corresponds to 55 BPM.
 */
internal object TempoEstimator {

    /**
     * Family resolution must run before the snap test, because the copied input hands explainSnap
     * the possibly moved bin and centroid, not the caller's originals.
     */
    fun estimate(input: BpmDecisionInput): BpmDecision {
        val family = resolveFamily(input)
        val centroidBpm = family.centroidBpm
        val nearestBpm = centroidBpm.roundToInt()
        val roundedCentroid = centroidBpm.roundToTenth()
        val snapExplanation = explainSnap(
            input.copy(winningBin = family.winningBin, centroidBpm = centroidBpm),
            nearestBpm,
        )
        // The snap result is recovered by exact string equality with explainSnap's final message,
        // so editing that text in only one of the two places makes every decision report the
        // centroid.
        val snapped = snapExplanation == "snapped: nearest whole BPM has clear histogram support"
        val reportedBpm = if (snapped) nearestBpm.toFloat() else roundedCentroid
        return BpmDecision(
            bpm = reportedBpm,
            centroidBpm = roundedCentroid,
            winningBinBpm = family.winningBin + 55,
            confidence = input.confidence,
            snapped = snapped,
            snapReason = snapExplanation,
            familyAdjusted = family.adjusted,
            familyReason = family.reason,
            topPeaks = topPeaks(input.bins),
            topSalienceWeightedPeaks = input.salienceWeightedBins?.let { topPeaks(it) } ?: emptyList(),
        )
    }

    /**
     * Runs its checks in order and returns the first failing reason. For example, centroid 120.3
     * gives nearest 120 at distance 0.3; with 12 in the winning bin, 10 at 120 and at most 7
     * beside it, 10/12 ≈ 0.83 passes and 10/7 ≈ 1.43 passes, so it snaps.
     */
    private fun explainSnap(
        input: BpmDecisionInput,
        nearestBpm: Int,
    ): String {
        val winningBin = input.winningBin
        if (winningBin !in input.bins.indices) return "kept centroid: winning BPM bin is outside histogram range"
        val centroidDistance = abs(input.centroidBpm - nearestBpm)
        // Because nearestBpm is the rounded centroid, the distance is at most 0.5, so this rejects
        // only centroids near a half, such as 120.47.
        if (centroidDistance > 0.45) return "kept centroid: nearest whole BPM is ${centroidDistance.roundToTenth()} BPM away"

        val nearestBin = nearestBpm - 55
        if (nearestBin !in input.bins.indices) return "kept centroid: nearest whole BPM is outside histogram range"
        val winningValue = input.bins[winningBin]
        val nearestValue = input.bins[nearestBin]
        if (winningValue <= 0.0 || nearestValue <= 0.0) return "kept centroid: nearest whole BPM has no direct histogram support"
        // The nearest bin must hold at least 80% of the winning bin's value. It may be the same
        // bin.
        if (nearestValue / winningValue < 0.8) return "kept centroid: nearest whole BPM support is below winning peak"

        // Bins outside the histogram count as empty.
        val neighbors = maxOf(
            input.bins.getOrElse(nearestBin - 1) { 0.0 },
            input.bins.getOrElse(nearestBin + 1) { 0.0 },
        )
        // When both neighbours are empty, the peak counts as isolated and passes. Otherwise it
        // must beat the stronger neighbour by 20%.
        if (neighbors > 0.0 && nearestValue / neighbors < 1.2) return "kept centroid: adjacent BPM bins are similarly strong"
        return "snapped: nearest whole BPM has clear histogram support"
    }

    /**
     * Returns the input's bin and centroid unchanged, with adjusted false, unless a weighted
     * histogram of matching size exists, the winning bin is in range, and the raw, weighted and
     * total weighted support are all positive.
     */
    private fun resolveFamily(input: BpmDecisionInput): FamilyDecision {
        val weightedBins = input.salienceWeightedBins ?: return FamilyDecision(
            winningBin = input.winningBin,
            centroidBpm = input.centroidBpm,
            adjusted = false,
            reason = "kept family: salience-weighted histogram unavailable",
        )
        if (weightedBins.size != input.bins.size) return FamilyDecision(
            winningBin = input.winningBin,
            centroidBpm = input.centroidBpm,
            adjusted = false,
            reason = "kept family: salience-weighted histogram unavailable",
        )
        val winningBin = input.winningBin
        if (winningBin !in input.bins.indices) return FamilyDecision(
            winningBin = winningBin,
            centroidBpm = input.centroidBpm,
            adjusted = false,
            reason = "kept family: winning BPM bin is outside histogram range",
        )
        val winningBpm = winningBin + 55
        val rawWinningSupport = sumHistogramAround(input.bins, winningBpm.toDouble())
        val weightedWinningSupport = sumHistogramAround(weightedBins, winningBpm.toDouble())
        // The total of the whole weighted histogram is the denominator for each candidate's
        // weighted share.
        val totalWeightedSupport = weightedBins.sum()
        if (rawWinningSupport <= 0.0 || weightedWinningSupport <= 0.0 || totalWeightedSupport <= 0.0) {
            return FamilyDecision(
                winningBin = winningBin,
                centroidBpm = input.centroidBpm,
                adjusted = false,
                reason = "kept family: baseline tempo has insufficient support",
            )
        }

        // Only ratios whose baseBpmRange contains the winning BPM are tried. The highest score
        // wins, and a tie goes to the candidate nearer 120 BPM. If no candidate survives, the
        // baseline is kept.
        val bestAlternative = familyRatios()
            .asSequence()
            .filter { isRatioApplicable(winningBpm, it) }
            .mapNotNull { family ->
                makeFamilyCandidate(
                    winningBpm = winningBpm,
                    weightedBins = weightedBins,
                    input = input,
                    rawWinningSupport = rawWinningSupport,
                    weightedWinningSupport = weightedWinningSupport,
                    totalWeightedSupport = totalWeightedSupport,
                    ratio = family,
                )
            }
            .maxWithOrNull(BpmTieBreakComparator(ScoreComparator()))
            ?: return FamilyDecision(
                winningBin = winningBin,
                centroidBpm = input.centroidBpm,
                adjusted = false,
                reason = "kept family: no alternate tempo family has stronger salience support",
            )

        // The new centroid is recomputed from the raw histogram around the chosen bin. If those
        // five bins are all zero, it falls back to the bin's own BPM.
        val alternativeWeightedBpm = weightedBpmAt(input.bins, bestAlternative.bin)
        return FamilyDecision(
            winningBin = bestAlternative.bin,
            centroidBpm = alternativeWeightedBpm ?: bestAlternative.bpm,
            adjusted = true,
            reason = "adjusted family ${bestAlternative.ratioLabel}: " +
                "raw ${bestAlternative.rawRatio.roundToHundredth()}x, " +
                "weighted ${bestAlternative.weightedRatio.roundToHundredth()}x",
        )
    }

    /**
     * Example: with a winner at 180 and ratio 1/2, the target is 90. The weighted peak near 90 is
     * accepted only if its raw support is at least 0.7 of the winner's, its weighted support is at
     * least minWeightedSupportRatio times the winner's, and it holds at least 12% of all weighted
     * support. With ratios 0.9 and 1.5 and a share of 0.2, the score is 0.27.
     */
    private fun makeFamilyCandidate(
        winningBpm: Int,
        weightedBins: DoubleArray,
        input: BpmDecisionInput,
        rawWinningSupport: Double,
        weightedWinningSupport: Double,
        totalWeightedSupport: Double,
        ratio: FamilyRatio,
    ): FamilyCandidate? {
        val targetBpm = winningBpm.toDouble() * ratio.numerator / ratio.denominator
        val alternativeBin = findLocalPeak(weightedBins, targetBpm) ?: return null
        val alternativeBpm = (alternativeBin + 55).toDouble()
        val rawAlternativeSupport = sumHistogramAround(input.bins, alternativeBpm)
        val weightedAlternativeSupport = sumHistogramAround(weightedBins, alternativeBpm)
        if (rawAlternativeSupport <= 0.0 || weightedAlternativeSupport <= 0.0) return null

        val rawRatio = rawAlternativeSupport / rawWinningSupport
        val weightedRatio = weightedAlternativeSupport / weightedWinningSupport
        val weightedShare = weightedAlternativeSupport / totalWeightedSupport
        if (rawRatio < 0.7 || weightedRatio < ratio.minWeightedSupportRatio || weightedShare < 0.12) {
            return null
        }
        return FamilyCandidate(
            bin = alternativeBin,
            bpm = alternativeBpm,
            ratioLabel = ratio.label,
            rawRatio = rawRatio,
            weightedRatio = weightedRatio,
            weightedShare = weightedShare,
            score = rawRatio * weightedRatio * weightedShare,
        )
    }

    /**
     * Takes a value-weighted mean BPM over the centre bin ±2, skipping out-of-range bins. For
     * example, values 1, 2, 1 at 89, 90 and 91 BPM give 360/4 = 90. It returns null when the
     * window sums to zero.
     */
    private fun weightedBpmAt(bins: DoubleArray, centerBin: Int): Double? {
        var total = 0.0
        var weighted = 0.0
        for (offset in -2..2) {
            val bin = centerBin + offset
            if (bin !in bins.indices) continue
            val value = bins[bin]
            weighted += (bin + 55) * value
            total += value
        }
        return if (total > 0.0) weighted / total else null
    }

    /**
     * Scans target ±window bins, where window = max(3, round(6% of target)); a target of 90 gives
     * 5, so 85..95. Ranking goes by windowed weighted support, then by the bin's own value, then
     * by closeness to the target. Bins with no support are skipped, so the first supported bin
     * always takes the lead. Exact ties on all three keys keep the lower bin.
     */
    private fun findLocalPeak(weightedBins: DoubleArray, targetBpm: Double): Int? {
        val centerBin = targetBpm.roundToInt() - 55
        val window = (targetBpm * 0.06).roundToInt().coerceAtLeast(3)
        var bestBin = -1
        var bestWeightedSupport = 0.0
        var bestThreeBinSupport = 0.0
        var bestDistance = Double.MAX_VALUE
        for (bin in (centerBin - window)..(centerBin + window)) {
            if (bin !in weightedBins.indices) continue
            val bpm = (bin + 55).toDouble()
            val weightedSupport = sumHistogramAround(weightedBins, bpm)
            if (weightedSupport <= 0.0) continue
            val threeBinSupport = weightedBins[bin]
            val distance = abs(bpm - targetBpm)
            val isBetter = when {
                weightedSupport != bestWeightedSupport -> weightedSupport > bestWeightedSupport
                threeBinSupport != bestThreeBinSupport -> threeBinSupport > bestThreeBinSupport
                else -> distance < bestDistance
            }
            if (isBetter) {
                bestWeightedSupport = weightedSupport
                bestThreeBinSupport = threeBinSupport
                bestDistance = distance
                bestBin = bin
            }
        }
        // The value is null when no bin in range had positive support.
        return bestBin.takeIf { it >= 0 }
    }

    /**
     * Finds local maxima of the smoothed histogram, ranks them by raw windowed mass (largest
     * first, lower BPM on ties) and keeps at most five.
     */
    private fun topPeaks(bins: DoubleArray): List<BpmHistogramPeak> {
        val smoothed = smoothHistogram(bins)
        return smoothed.indices
            .asSequence()
            .filter { isLocalMaximum(smoothed, it) }
            .map { makePeak(bins, smoothed, it) }
            .sortedWith(BinTieBreakComparator(StrengthComparator()))
            .take(5)
            .toList()
    }

    /**
     * Applies a 1-2-3-2-1 triangular kernel without renormalising at the edges. A lone value of 4
     * becomes 12 at its own bin, 8 beside it and 4 two bins away.
     */
    private fun smoothHistogram(bins: DoubleArray): DoubleArray =
        DoubleArray(bins.size) { index ->
            var smoothed = 0.0
            for (offset in -2..2) {
                val sourceIndex = index + offset
                if (sourceIndex in bins.indices) smoothed += bins[sourceIndex] * (3 - abs(offset))
            }
            smoothed
        }

    private class StrengthComparator : Comparator<BpmHistogramPeak> {
        override fun compare(first: BpmHistogramPeak, second: BpmHistogramPeak): Int =
            compareValues(second.mass, first.mass)
    }

    /**
     * Equal neighbours still count, so a flat plateau yields one peak per plateau bin. The first
     * and last bins compare only their inner side, and zero or negative values are never peaks.
     */
    private fun isLocalMaximum(bins: DoubleArray, index: Int): Boolean {
        val value = bins[index]
        return value > 0.0 &&
            (index == 0 || bins[index - 1] <= value) &&
            (index == bins.lastIndex || bins[index + 1] <= value)
    }

    /**
     * The score carries the smoothed height, while sorting in topPeaks uses only the raw windowed
     * mass.
     */
    private fun makePeak(bins: DoubleArray, smoothed: DoubleArray, index: Int): BpmHistogramPeak {
        val bpm = index + 55
        return BpmHistogramPeak(
            bpm = bpm,
            mass = sumHistogramAround(bins, bpm.toDouble()),
            score = smoothed[index],
        )
    }

    /**
     * Sums bins within ±max(2, round(4% of target)) of the rounded target, ignoring out-of-range
     * bins. For example, 120 BPM gives a window of 5 (115..125), and 60 BPM gives 2 (58..62).
     */
    fun sumHistogramAround(bins: DoubleArray, targetBpm: Double): Double {
        val centerBin = targetBpm.roundToInt() - 55
        val window = (targetBpm * 0.04).roundToInt().coerceAtLeast(2)
        var mass = 0.0
        for (bin in (centerBin - window)..(centerBin + window)) {
            if (bin in bins.indices) mass += bins[bin]
        }
        return mass
    }

    /**
     * The range bounds are inclusive.
     */
    private fun isRatioApplicable(winningBpm: Int, ratio: FamilyRatio): Boolean = winningBpm in ratio.baseBpmRange

    /**
     * Halving and doubling demand a weighted support ratio of 1.35, and the other three ratios use
     * the default 1.12. A 180 BPM winner is eligible for 1/2, 2/3 and 3/4.
     */
    private fun familyRatios(): List<FamilyRatio> = listOf(
        FamilyRatio(numerator = 1, denominator = 2, baseBpmRange = 150..215, minWeightedSupportRatio = 1.35),
        FamilyRatio(numerator = 2, denominator = 1, baseBpmRange = 55..75, minWeightedSupportRatio = 1.35),
        FamilyRatio(numerator = 2, denominator = 3, baseBpmRange = 150..215),
        FamilyRatio(numerator = 3, denominator = 2, baseBpmRange = 55..110),
        FamilyRatio(numerator = 3, denominator = 4, baseBpmRange = 115..215),
    )

    /**
     * Sorts in ascending order of score, so maxWithOrNull picks the highest score.
     */
    private class ScoreComparator : Comparator<FamilyCandidate> {
        override fun compare(first: FamilyCandidate, second: FamilyCandidate): Int =
            compareValues(first.score, second.score)
    }

    private class BinTieBreakComparator(
        private val comparator: Comparator<BpmHistogramPeak>,
    ) : Comparator<BpmHistogramPeak> {
        /**
         * On equal strength, the lower BPM sorts first.
         */
        override fun compare(first: BpmHistogramPeak, second: BpmHistogramPeak): Int =
            comparator.compare(first, second).takeIf { it != 0 } ?: compareValues(first.bpm, second.bpm)
    }

    /** On equal scores, prefers the candidate closer to 120 BPM. */
    private class BpmTieBreakComparator(
        private val comparator: Comparator<FamilyCandidate>,
    ) : Comparator<FamilyCandidate> {
        /**
         * Comparing negated distances makes the candidate nearer 120 rank greater. Candidates
         * equally far on either side, such as 100 and 140, compare equal.
         */
        override fun compare(first: FamilyCandidate, second: FamilyCandidate): Int =
            comparator.compare(first, second).takeIf { it != 0 }
                ?: compareValues(-abs(first.bpm - 120.0), -abs(second.bpm - 120.0))
    }

    /**
     * For example, 120.34 becomes 1203, which gives 120.3f.
     */
    private fun Double.roundToTenth(): Float = (this * 10).roundToInt() / 10f

    /**
     * For example, 1.3456 becomes 1.35.
     */
    private fun Double.roundToHundredth(): Double = (this * 100).roundToInt() / 100.0

    private data class FamilyRatio(
        val numerator: Int,
        val denominator: Int,
        val baseBpmRange: IntRange,
        val minWeightedSupportRatio: Double = 1.12,
    ) {
        /**
         * Produces labels such as "3/2" that appear in the adjustment reason.
         */
        val label: String = "$numerator/$denominator"
    }

    private data class FamilyDecision(
        val winningBin: Int,
        val centroidBpm: Double,
        val adjusted: Boolean,
        val reason: String,
    )

    /**
     * Stores the three support measures alongside their product, which is the score used for
     * ranking.
     */
    private data class FamilyCandidate(
        val bin: Int,
        val bpm: Double,
        val ratioLabel: String,
        val rawRatio: Double,
        val weightedRatio: Double,
        val weightedShare: Double,
        val score: Double,
    )
}
