/*
 * Estimates a track's tempo and musical key from an audio file and reports them as an
 * AudioAnalysisResult. analyze resolves and decodes the audio, then runs the DSP work on a shared
 * low-priority single-thread dispatcher under a 120 s limit. The tempo path detects onsets with
 * TarsosDSP, lets nearby onset pairs vote into a 55–214 bpm histogram, and picks a peak using
 * neighbour smoothing, octave relatives and a preference for tempos near 120 bpm before handing
 * off to TempoEstimator. The key path accumulates spectral peaks into a 12-bin chroma vector and
 * correlates it against rotated major and minor profiles. The instance field lastDiagnostics is
 * reset on every call and set only by a successful tempo estimate.
 */
package com.velnoro.p3.domain.analysis

import be.tarsos.dsp.AudioEvent
import be.tarsos.dsp.AudioProcessor
import be.tarsos.dsp.io.jvm.AudioDispatcherFactory
import be.tarsos.dsp.onsets.ComplexOnsetDetector
import be.tarsos.dsp.util.fft.FFT
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import kotlin.coroutines.CoroutineContext
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class TempoKeyAnalyzer : AudioAnalyzer {

    /**
     * Holds diagnostics of the latest successful BPM estimate; it is null after a call that
     * skipped BPM, found no tempo or failed before estimating.
     */
    private var lastDiagnostics: BpmDiagnostics? = null

    override suspend fun analyze(request: AudioAnalysisRequest): AudioAnalysisResult = withContext(Dispatchers.IO) {
        lastDiagnostics = null
        // Declared outside the timeout block so the finally clause can still reach the file after
        // a timeout or an exception in a later step.
        var resolvedFile: File? = null
        try {
            // Hard overall timeout
            withTimeout(120_000L) {
                val file = resolveAudioFile(request.audioUrl)
                resolvedFile = file
                val wantBpm = request.requestedFields.contains(AudioAnalysisField.BPM)
                val wantKey = request.requestedFields.contains(AudioAnalysisField.KEY)
                // The file has already been resolved here, so the finally clause still runs its
                // cleanup for this early return.
                if (!wantBpm && !wantKey) {
                    return@withTimeout AudioAnalysisResult(
                        status = AudioAnalysisResultStatus.NO_RESULT,
                        failureReason = "No fields requested",
                    )
                }

                // A null, zero or negative limit falls back to 60 s; for example 0 becomes 60.0
                // and 30 stays 30.0.
                val maxDuration = request.maxDurationSeconds?.toDouble()?.takeIf { it > 0 } ?: 60.0

                // All decoding and DSP run on the one shared analysis thread, so concurrent
                // analyses queue behind each other while the 120 s timeout keeps counting.
                withContext(analysisDispatcher) {
                    val samples = decodeSamples(file, maxDuration)
                    // The blocking decode and DSP stages contain no suspension point, so these
                    // checks are where a timeout or cancellation can stop work between stages.
                    coroutineContext.ensureActive()
                    if (samples == null || samples.samples.isEmpty()) {
                        return@withContext AudioAnalysisResult(
                            status = AudioAnalysisResultStatus.FAILED,
                            failureReason = "Could not decode audio for analysis",
                        )
                    }

                    // Either estimate may be null; buildResult decides between SUCCESS and
                    // NO_RESULT.
                    val bpmResult = if (wantBpm) estimateBpm(samples) else null
                    coroutineContext.ensureActive()
                    val keyResult = if (wantKey) estimateKey(samples) else null

                    buildResult(bpmResult, keyResult)
                }
            }
        } catch (timeout: TimeoutCancellationException) {
            AudioAnalysisResult(
                status = AudioAnalysisResultStatus.FAILED,
                failureReason = "Analysis timed out after 120s",
            )
        } catch (cancel: CancellationException) {
            // Rethrown so cancellation from the caller propagates instead of being turned into a
            // FAILED result.
            throw cancel
        } catch (error: Exception) {
            // Prefers the exception message, then its class name, then a fixed text.
            val reason = error.message ?: error::class.simpleName ?: "Audio analysis failed"
            AudioAnalysisResult(status = AudioAnalysisResultStatus.FAILED, failureReason = reason)
        } finally {
            resolvedFile?.let { file ->
                runCatching { if (file.isTempAnalysisFile) file.delete() }
            }
        }
    }

    /**
     * SUCCESS needs at least one of the two estimates; the missing one and its confidence stay
     * null.
     */
    private fun buildResult(bpm: BpmEstimate?, key: KeyEstimate?): AudioAnalysisResult =
        if (bpm == null && key == null) {
            AudioAnalysisResult(
                status = AudioAnalysisResultStatus.NO_RESULT,
                failureReason = "Analysis produced no confident BPM or key result",
            )
        } else {
            AudioAnalysisResult(
                status = AudioAnalysisResultStatus.SUCCESS,
                bpm = bpm?.bpm,
                key = key?.key,
                bpmConfidence = bpm?.confidence,
                keyConfidence = key?.confidence,
            )
        }

    // region BPM

    private fun estimateBpm(samples: AudioSamples): BpmEstimate? {
        // A strict threshold is tried first; with fewer than 8 onsets a looser one is tried, and
        // if that still yields fewer than 8 there is too little rhythm to vote on.
        var onsets = detectOnsets(samples, threshold = 0.30)
        if (onsets.size < 8) onsets = detectOnsets(samples, threshold = 0.12)
        if (onsets.size < 8) return null
        val estimate = estimateBpmFromOnsets(onsets) ?: return null
        lastDiagnostics = estimate.diagnostics
        return estimate
    }

    private fun detectOnsets(samples: AudioSamples, threshold: Double): List<DetectedOnset> {
        val onsets = ArrayList<DetectedOnset>(512)
        // Frames of 512 samples with a hop of 256 give 50% overlap; run() blocks until the whole
        // array has been processed.
        val dispatcher = AudioDispatcherFactory.fromFloatArray(
            samples.samples,
            samples.sampleRate,
            512,
            256,
        )
        val detector = ComplexOnsetDetector(512, threshold)
        detector.setHandler { time, salience -> addOnset(onsets, time, salience) }
        dispatcher.addAudioProcessor(detector)
        dispatcher.run()
        return onsets
    }

    private fun addOnset(list: ArrayList<DetectedOnset>, time: Double, salience: Double) {
        // abs(x) <= Double.MAX_VALUE is false for NaN and both infinities, so such saliences are
        // stored as null and left out of salience weighting.
        val finiteSalience = if (abs(salience) <= Double.MAX_VALUE) salience else null
        list.add(DetectedOnset(time, finiteSalience))
    }

    private fun estimateBpmFromOnsets(onsets: List<DetectedOnset>): BpmEstimate? {
        val minBpm = 55
        val maxBpm = 214
        val histogram = DoubleArray(maxBpm - minBpm + 1)
        val salienceHistogram = DoubleArray(histogram.size)
        var totalWeight = 0.0
        var totalSalienceWeight = 0.0

        // Every pair of nearby onsets (up to four apart) votes for the tempo their gap implies.
        for (i in onsets.indices) {
            // j covers at most the next four onsets, so each onset votes with up to four later
            // ones.
            for (j in i + 1 until minOf(onsets.size, i + 4 + 1)) {
                val interval = onsets[j].time - onsets[i].time
                // Gaps of 0.2–2.0 s map to 300–30 bpm; only results inside 55–214 land in a bin,
                // e.g. 0.5 s gives 120 bpm at index 65.
                if (interval < 0.20 || interval > 2.0) continue
                val bpm = (60.0 / interval).roundToInt()
                val index = bpm - minBpm
                if (index in histogram.indices) {
                    histogram[index] += 1.0
                    totalWeight += 1.0

                    // Only pairs where both onsets have finite positive salience add to the
                    // salience histogram; the count histogram takes every pair.
                    pairSalience(onsets[i], onsets[j])?.let { salienceWeight ->
                        salienceHistogram[index] += salienceWeight
                        totalSalienceWeight += salienceWeight
                    }
                }
            }
        }
        if (totalWeight <= 0.0) return null

        // Passed on as null when no pair carried salience, rather than as an all-zero array.
        val salienceHistogramOrNull = salienceHistogram.takeIf { totalSalienceWeight > 0.0 }

        // Triangular smoothing over neighbouring bins.
        val smoothed = DoubleArray(histogram.size)
        for (index in histogram.indices) {
            var sum = 0.0
            for (offset in -2..2) {
                val neighbour = index + offset
                if (neighbour !in histogram.indices) continue
                // Weights run 1, 2, 3, 2, 1 across the five bins; bins near the ends just lose
                // their missing neighbours.
                val weight = 3 - kotlin.math.abs(offset)
                sum += histogram[neighbour] * weight
            }
            smoothed[index] = sum
        }

        var bestIndex = -1
        var bestScore = 0.0

        for (index in smoothed.indices) {
            val local = smoothed[index]
            if (local <= 0.0) continue
            // Only local maxima of the smoothed curve are scored; on a flat top both bins pass
            // because the comparison is strict.
            if (index > 0 && smoothed[index - 1] > local) continue
            if (index < smoothed.size - 1 && smoothed[index + 1] > local) continue

            val bpm = minBpm + index.toDouble() // bin k holds an interval implying (minBpm + k) bpm.
            val halfFamily = TempoEstimator.sumHistogramAround(histogram, bpm * 2.0)
            val doubleFamily = TempoEstimator.sumHistogramAround(histogram, bpm / 2.0)
            val centralFamily = TempoEstimator.sumHistogramAround(histogram, bpm)
            // A peak scores its own votes plus 0.7 times the votes near double and half its tempo,
            // so octave-related evidence reinforces a candidate.
            val rawScore = centralFamily + 0.7 * (halfFamily + doubleFamily)

            // For example at 120 bpm the weight is 1.0, while 60 or 240 bpm get about 0.54.
            val tempoFactor = tempoWeight(bpm)

            val score = rawScore * tempoFactor
            // Strict comparison keeps the lower-tempo bin when two peaks tie.
            if (score > bestScore) {
                bestScore = score
                bestIndex = index
            }
        }
        if (bestIndex < 0) return null

        // Weighted centroid around the winning smoothed peak for sub-bin accuracy.
        var weightedSum = 0.0
        var weightTotal = 0.0
        // The centroid uses raw counts within two bins of the winner; counts 2, 6, 2 at 119–121
        // give 120.0, while 6 at 120 and 4 at 121 give 120.4.
        for (offset in -2..2) {
            val index = bestIndex + offset
            if (index !in histogram.indices) continue
            weightedSum += (minBpm + index) * histogram[index]
            weightTotal += histogram[index]
        }
        if (weightTotal <= 0.0) return null
        val centroid = weightedSum / weightTotal

        val support = supportAt(histogram, centroid, totalWeight)
        // Rejects the estimate when the winning tempo and its octaves hold under 15% of all pair
        // votes.
        if (support < 0.15f) return null
        val estimate = TempoEstimator.estimate(
            BpmDecisionInput(
                bins = histogram,
                salienceWeightedBins = salienceHistogramOrNull,
                winningBin = bestIndex,
                centroidBpm = centroid,
                confidence = support,
            ),
        )
        // Confidence is recomputed at TempoEstimator's centroid, which may differ from the one
        // used for the 15% check.
        val bpmConfidence = supportAt(histogram, estimate.centroidBpm.toDouble(), totalWeight)

        return BpmEstimate(
            bpm = estimate.bpm,
            confidence = bpmConfidence,
            diagnostics = BpmDiagnostics(
                onsetCount = onsets.size,
                onsetSalience = summarizeSalience(onsets),
                winningBinBpm = estimate.winningBinBpm,
                centroidBpm = estimate.centroidBpm,
                snappedBpm = estimate.bpm,
                snapReason = estimate.snapReason,
                familyAdjusted = estimate.familyAdjusted,
                familyReason = estimate.familyReason,
                topPeaks = estimate.topPeaks,
                topSalienceWeightedPeaks = estimate.topSalienceWeightedPeaks,
            ),
        )
    }
    private fun pairSalience(first: DetectedOnset, second: DetectedOnset): Double? {
        val one = first.salience ?: return null
        val two = second.salience ?: return null
        if (one <= 0.0 || two <= 0.0) return null
        // Saliences are log-compressed and combined as a geometric mean; two saliences of about
        // 1.718 each give ln(2.718) = 1, so a weight of 1.0.
        return sqrt(ln(1.0 + one) * ln(1.0 + two))
    }

    private fun supportAt(
        histogram: DoubleArray,
        bpm: Double,
        total: Double,
    ): Float {
        // Sums votes around the tempo and its double and half, then divides by all votes.
        val support = TempoEstimator.sumHistogramAround(histogram, bpm) +
            TempoEstimator.sumHistogramAround(histogram, bpm * 2.0) +
            TempoEstimator.sumHistogramAround(histogram, bpm / 2.0)
        // The ratio is clamped to 0–1 before use as a confidence.
        return (support / total).toFloat().coerceIn(0f, 1f)
    }

    private fun summarizeSalience(onsets: List<DetectedOnset>): OnsetSalienceSummary? {
        val values = onsets.mapNotNull { it.salience }
        if (values.isEmpty()) return null
        return OnsetSalienceSummary(
            min = values.min(),
            max = values.max(),
            average = values.average(),
        )
    }

    private fun tempoWeight(bpm: Double): Double {
        // Gaussian weight in log2-tempo space, centred on 120 bpm.
        val distance = ln(bpm / 120.0) / ln2
        val spread = 0.9
        return kotlin.math.exp(-0.5 * (distance / spread) * (distance / spread))
    }

    private data class DetectedOnset(
        val time: Double,
        val salience: Double?,
    )

    private data class BpmEstimate(
        val bpm: Float,
        val confidence: Float,
        val diagnostics: BpmDiagnostics,
    )

    // endregion

    // region Key

    private fun estimateKey(samples: AudioSamples): KeyEstimate? {
        val chroma = DoubleArray(12)
        /**
         * Long frames of 8192 samples with a 4096 hop give the frequency resolution needed to
         * separate semitones in the low range.
         */
        val dispatcher = AudioDispatcherFactory.fromFloatArray(
            samples.samples,
            samples.sampleRate,
            8192,
            4096,
        )
        /**
         * The processor adds into chroma in place, so after run() the array holds the sum over
         * every frame that passed the level gate.
         */
        dispatcher.addAudioProcessor(ChromaProcessor(8192, chroma))
        dispatcher.run()

        return keyFromChroma(chroma)
    }

    private fun keyFromChroma(chroma: DoubleArray): KeyEstimate? {
        val total = chroma.sum()
        // An all-zero chroma, e.g. when every frame was below the level gate, gives no key.
        if (total <= 0.0) return null

        var bestScore = Double.NEGATIVE_INFINITY
        var secondScore = Double.NEGATIVE_INFINITY
        var bestKey = 0
        var bestIsMinor = false

        // Tracks the best and second-best score over all 24 major and minor candidates.
        for (root in 0 until 12) {
            val majorScore = correlation(chroma, majorProfile, root)
            val minorScore = correlation(chroma, minorProfile, root)

            if (majorScore > bestScore) {
                // A new best demotes the previous best to second, so the margin is always measured
                // against the closest rival.
                secondScore = bestScore
                bestScore = majorScore
                bestKey = root
                bestIsMinor = false
            } else if (majorScore > secondScore) {
                secondScore = majorScore
            }

            if (minorScore > bestScore) {
                secondScore = bestScore
                bestScore = minorScore
                bestKey = root
                bestIsMinor = true
            } else if (minorScore > secondScore) {
                secondScore = minorScore
            }
        }

        // Needs a correlation of at least 0.35 and a lead of at least 0.015 over the runner-up.
        if (bestScore < 0.35) return null
        val margin = bestScore - secondScore
        if (margin < 0.015) return null

        // The margin is scaled by the runner-up's remaining headroom: best 0.8 and second 0.7 give
        // 0.1 / 0.3, about 0.33; the 1e-9 floor avoids dividing by zero when the second score is
        // 1.
        val confidence = (margin / max(1.0 - secondScore, 1.0e-9)).coerceIn(0.0, 1.0)
        // Yields names such as "A" for major and "Am" for minor.
        val keyName = noteNames[bestKey] + if (bestIsMinor) "m" else ""
        return KeyEstimate(keyName, confidence.toFloat())
    }

    /**
     * Pearson correlation between the chroma read from the given root upwards and a profile whose
     * index i is i semitones above the tonic; zero variance in either returns 0.
     */
    private fun correlation(chroma: DoubleArray, profile: DoubleArray, rotation: Int): Double {
        var aMean = 0.0
        var bMean = 0.0
        for (i in 0 until 12) {
            aMean += chroma[(rotation + i) % 12]
            bMean += profile[i]
        }
        aMean /= 12.0
        bMean /= 12.0

        var covariance = 0.0
        var aVariance = 0.0
        var bVariance = 0.0
        for (i in 0 until 12) {
            val a = chroma[(rotation + i) % 12] - aMean
            val b = profile[i] - bMean
            covariance += a * b
            aVariance += a * a
            bVariance += b * b
        }

        val denom = sqrt(aVariance * bVariance)
        if (denom <= 0.0) return 0.0
        return covariance / denom
    }

    private data class KeyEstimate(
        val key: String,
        val confidence: Float,
    )

    /**
     * Writes into the caller's chroma array rather than returning values, so one array should back
     * one analysis.
     */
    private class ChromaProcessor(
        private val bufferSize: Int,
        private val chroma: DoubleArray,
    ) : AudioProcessor {
        private val fft = FFT(bufferSize)
        /**
         * Hann window, tapering each frame to reduce spectral leakage before the FFT.
         */
        private val window = FloatArray(bufferSize) { index ->
            (0.5 - 0.5 * kotlin.math.cos(2.0 * PI * index / (bufferSize - 1))).toFloat()
        }
        /**
         * Only the lower half of the spectrum is kept, since a real input's upper half mirrors it.
         */
        private val magnitudes = FloatArray(bufferSize / 2)

        override fun process(audioEvent: AudioEvent): Boolean {
            // Frames with RMS below 1e-3 are skipped; returning true lets the dispatcher continue
            // with the next frame.
            if (audioEvent.rms < 1.0e-3) return true

            val sampleRate = audioEvent.sampleRate
            // copyOf zero-pads a short final buffer to the FFT size and leaves the event's own
            // buffer unmodified.
            val buffer = audioEvent.floatBuffer.copyOf(bufferSize)
            for (index in buffer.indices) {
                buffer[index] *= window[index]
            }

            fft.forwardTransform(buffer)
            fft.modulus(buffer, magnitudes)

            // Limits peaks to roughly 70–2200 Hz; at 44100 Hz this is bins 13 to 408, and the
            // upper clamp keeps bin + 1 inside the array.
            val lowBin = (70.0 * bufferSize / sampleRate).toInt().coerceAtLeast(1)
            val highBin = (2200.0 * bufferSize / sampleRate).toInt()
                .coerceAtMost(magnitudes.size - 2)

            for (bin in lowBin..highBin) {
                val magnitude = magnitudes[bin].toDouble()
                if (magnitude <= 0.0) continue

                val left = magnitudes[bin - 1].toDouble()
                val center = magnitude
                val right = magnitudes[bin + 1].toDouble()
                // Require a genuine local maximum so spectral slopes aren't mistaken
                // for tones.
                if (center < left || center < right) continue

                // Parabolic interpolation through three bins; a negative curvature marks a real
                // peak, and the offset is clamped to half a bin either side.
                val curvature = left - 2.0 * center + right
                val delta = if (curvature < 0.0) {
                    (0.5 * (left - right) / curvature).coerceIn(-0.5, 0.5)
                } else {
                    0.0
                }

                val frequency = (bin + delta) * sampleRate / bufferSize
                // Converts to a MIDI note number with A4 = 440 Hz as 69, so about 261.6 Hz gives
                // 60, pitch class 0 (C).
                val midi = 69.0 + 12.0 * (ln(frequency / 440.0) / ln2)
                val rounded = midi.roundToInt()

                // Weight each peak by its closeness to a semitone; peaks halfway
                // between two semitones are skipped.
                val nearness = 1.0 - 2.0 * abs(midi - rounded)
                if (nearness <= 0.0) continue
                val pitchClass = ((rounded % 12) + 12) % 12
                // Log magnitude keeps a few loud partials from dominating the pitch-class totals.
                chroma[pitchClass] += ln(1.0 + magnitude) * nearness
            }

            return true
        }

        override fun processingFinished() = Unit
    }

    companion object {
        private val threadFactory = ThreadFactory { runnable ->
            Thread(runnable, "tangle-audio-analysis").apply {
                // Daemon threads do not keep the JVM alive, and minimum priority lets other work
                // go first.
                isDaemon = true
                priority = Thread.MIN_PRIORITY
            }
        }
        /**
         * One thread shared by all instances, so every analysis in the process runs one at a time.
         */
        val analysisDispatcher = Executors.newSingleThreadExecutor(threadFactory).asCoroutineDispatcher()

        /** The single analysis thread, shared with other CPU-heavy audio work. */
        fun analysisContext(): CoroutineContext = analysisDispatcher

        /** A new low-priority single-thread dispatcher of the same kind. */
        fun createDispatcher(): CoroutineDispatcher = Executors.newSingleThreadExecutor(threadFactory).asCoroutineDispatcher()
        private val ln2 = ln(2.0)
        private val noteNames = arrayOf("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B")
        /**
         * Weights per semitone above the tonic, index 0 being the tonic; keyFromChroma rotates the
         * chroma against them for each of the 12 roots.
         */
        private val majorProfile = doubleArrayOf(5.0, 2.0, 3.5, 2.0, 4.5, 4.0, 2.0, 4.5, 2.0, 3.5, 1.5, 4.0)
        private val minorProfile = doubleArrayOf(5.0, 2.0, 3.5, 4.5, 2.0, 4.0, 2.0, 4.5, 3.5, 2.0, 1.5, 4.0)
    }

    // endregion
}
