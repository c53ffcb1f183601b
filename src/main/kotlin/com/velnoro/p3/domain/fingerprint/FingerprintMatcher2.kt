package com.velnoro.p3.domain.fingerprint

import kotlin.math.abs
import kotlin.math.min
import kotlin.math.round

/**
 * Matcher that tolerates playback-rate changes by testing speed hypotheses.
 *
 * A time-stretched copy of the same audio shifts every peak frame by 1/s and every frequency bin
 * by s (when playback is `s` times faster and the pitch scales with it). Quantising that
 * hypothesis back onto the integer grid (frame/s, bin*s) re-lines the two prints up, after which
 * the ordinary constant-offset vote works unchanged.
 */
class FingerprintMatcher2(
    private val maxSpeedDeviation: Double,
    private val speedStep: Double,
) {
    /** Speed multipliers to test besides the unshifted case. */
    private val shifts: List<Double> = run {
        // Rounding to a whole number of steps means the default 0.02 / 0.001 gives 20 steps and 40
        // shifts. A deviation below half a step gives no shifts at all.
        val steps = round(maxSpeedDeviation / speedStep).toInt()
        (1..steps)
            .flatMap { n -> listOf(1.0 + n * speedStep, 1.0 - n * speedStep) }
            .toList()
    }

    /**
     * Compares two fingerprints. [AudioMatch.speed] is the speed hypothesis of the returned
     * result.
     */
    fun match(a: Fingerprint, b: Fingerprint): AudioMatch {
        val ja = FingerprintExtractor2.extract(a)
        val unshifted = scoreAlignment(ja, FingerprintExtractor2.extract(b), speed = 1.0)
        // With no peaks in b, no rescaled index can add pairs, so the speed sweep is skipped.
        if (shifts.isEmpty() || b.peakCount == 0) return unshifted

        // A speed hypothesis only replaces the unshifted verdict if it is clearly stronger.
        val margin = 1.5 * unshifted.strength + 0.005
        // Shifts are ordered nearest-to-1 first (1.001, 0.999, 1.002, ...). Because the comparison
        // is strict, ties keep the smaller deviation.
        return generateSequence(0, Int::inc)
            .take(shifts.size)
            .map { i -> shifts[i] }
            .map { speed -> scoreAlignment(ja, buildIndex(b, speed), speed) }
            .fold(unshifted) { best, challenger ->
                if (challenger.strength >= margin && challenger.strength > best.strength) challenger
                else best
            }
    }

    /** Rebuilds the index of [a] with frames divided and bins multiplied by [s], snapped to the grid. */
    private fun buildIndex(a: Fingerprint, s: Double): Fingerprint2 {
        // At s = 1.02, frame 510 becomes 500 and bin 1000 becomes 1020. Rounding keeps frames
        // non-decreasing but may merge neighbours.
        val frames = IntArray(a.peakCount) { round(a.peakFrames[it] / s).toInt() }
        val bins = IntArray(a.peakCount) { round(a.peakBins64[it] * s).toInt() }
        val scaledFrameCount = round(a.frameCount / s).toInt()
        return FingerprintExtractor2.buildEntries(frames, bins, scaledFrameCount)
    }

    /**
     * Histogram-votes all frame offsets at once. Strength = matched peak pairs within one bucket
     * of the best offset relative to the smaller entry count. Coverage = share of time buckets on
     * each side in which some candidate offset (plus its neighbours) collected at least three
     * fitting pairs.
     */
    private fun scoreAlignment(a: Fingerprint2, b: Fingerprint2, speed: Double): AudioMatch {
        // Sized to hold every shiftBucket value when frames lie in 0 until frameCount. Example:
        // counts 100 and 60 give size 83, and the largest bucket is 80.
        val votes = IntArray((a.frameCount + b.frameCount + 2) / 2 + 2)
        forEachAlignedPair(a.entries, b.entries) { frameA, frameB ->
            votes[shiftBucket(frameA, frameB, a.frameCount)]++
        }

        // votes always has at least three slots, so maxBy never throws. With no pairs, best is 0.
        val best = votes.indices.maxBy { votes[it] }
        val offsets = pickOffsets(votes, best)
        val bucketsA = BooleanArray(a.frameCount / BUCKET_FRAMES + 1)
        val bucketsB = BooleanArray(b.frameCount / BUCKET_FRAMES + 1)
        // Per candidate offset, a bucket counts only once it has at least three fitting pairs.
        val candidateHits = Array(offsets.size) { IntArray(bucketsA.size) }
        var matched = 0
        forEachAlignedPair(a.entries, b.entries) { frameA, frameB ->
            val shift = shiftBucket(frameA, frameB, a.frameCount)
            if (abs(shift - best) <= 1) matched++
            offsets.forEachIndexed { i, offset ->
                if (abs(shift - offset) > 1) return@forEachIndexed
                // Hits are tallied per candidate and per A bucket. The B bucket is marked by
                // whichever pair brings that tally to three or more.
                if (++candidateHits[i][frameA / BUCKET_FRAMES] >= 3) {
                    bucketsA[frameA / BUCKET_FRAMES] = true
                    bucketsB[frameB / BUCKET_FRAMES] = true
                }
            }
        }

        // Coercing to 1 avoids dividing by zero, which leaves strength 0 for empty prints.
        val smaller = min(a.entries.size, b.entries.size).coerceAtLeast(1)
        return AudioMatch(
            strength = (matched.toDouble() / smaller).coerceAtMost(1.0),
            coverageA = bucketsA.count { it }.toDouble() / bucketsA.size,
            coverageB = bucketsB.count { it }.toDouble() / bucketsB.size,
            speed = speed,
        )
    }

    /**
     * Walks two entry arrays sorted by their hash (upper 32 bits) and calls [action] with the
     * frames (lower 32 bits) of every pair of entries sharing a hash.
     */
    private inline fun forEachAlignedPair(
        a: LongArray,
        b: LongArray,
        action: (frameA: Int, frameB: Int) -> Unit,
    ) {
        var i = 0
        var j = 0
        // Both arrays must be sorted ascending by the unsigned value of their upper 32 bits, or
        // matching hashes are skipped.
        while (i < a.size && j < b.size) {
            val keyA = a[i] ushr 32
            val keyB = b[j] ushr 32
            if (keyA < keyB) {
                i++
                continue
            }
            if (keyA > keyB) {
                j++
                continue
            }
            var endA = i
            while (endA < a.size && a[endA] ushr 32 == keyA) endA++
            var endB = j
            while (endB < b.size && b[endB] ushr 32 == keyB) endB++
            for (x in i until endA) {
                for (y in j until endB) {
                    // toInt() keeps the lower 32 bits, which hold the frame.
                    action(a[x].toInt(), b[y].toInt())
                }
            }
            i = endA
            j = endB
        }
    }

    /** Vote bucket of a pair: the offset B - A shifted to be non-negative and halved. */
    private fun shiftBucket(frameA: Int, frameB: Int, frameCountA: Int): Int =
        (frameB - frameA + frameCountA + 1) / 2

    /** Candidate offsets: the strongest vote's bucket first, then a few other strong separate peaks. */
    private fun pickOffsets(votes: IntArray, best: Int): IntArray {
        // Example: a best bucket with 400 votes sets the floor at 40. At least 15 votes are always
        // required.
        val floor = maxOf(15, votes[best] / 10)
        val runnersUp = votes.indices
            .filter {
                // Runners-up must lie outside best's ±1 window plus one more. On a plateau only
                // its last bucket passes the local-maximum test.
                abs(it - best) > 2 && votes[it] >= floor &&
                    (it == 0 || votes[it] >= votes[it - 1]) &&
                    (it == votes.lastIndex || votes[it] > votes[it + 1])
            }
            .sortedByDescending { votes[it] }
            .take(3)
        return (listOf(best) + runnersUp).toIntArray()
    }

    companion object {
        /** Frames per coverage bucket. */
        private const val BUCKET_FRAMES = 250

        /** Default sweep: ±2 % in 0.1 % steps. */
        fun create(): FingerprintMatcher2 = FingerprintMatcher2(
            maxSpeedDeviation = 0.02,
            speedStep = 0.001,
        )
    }
}
