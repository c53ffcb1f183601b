package com.velnoro.domain.sound

import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.log10

/**
 * A log-mel spectrogram: Hann-windowed 512-sample frames every 256 samples,
 * 96 triangular bands on Slaney's mel scale from 0 to 8 kHz, with each
 * band's energy compressed as log10(1 + 10000 * energy).
 */
internal class MelSpectrogram {

    private val fft = Fft(FFT_SIZE)
    /**
     * Symmetric Hann: dividing by FFT_SIZE - 1 makes both end samples zero.
     */
    private val hannWindow = DoubleArray(FFT_SIZE) { i ->
        0.5 - 0.5 * cos(2.0 * PI * i / (FFT_SIZE - 1))
    }
    private val binCount = FFT_SIZE / 2 + 1
    private val melFilters: List<MelFilter> = buildFilterbank()

    /** One row of log-mel features per hop, in time order. */
    fun spectrogram(samples: FloatArray): List<FloatArray> {
        if (samples.isEmpty()) return emptyList()
        // Frames start half a window before the audio, so the first
        // frame's window is zero-padded before the audio.
        val frames = ArrayList<FloatArray>(samples.size / HOP_SIZE + 2)
        // Both buffers are reused for every frame. Each melRow is newly allocated, so the returned
        // rows never alias.
        val windowed = DoubleArray(FFT_SIZE)
        val power = DoubleArray(binCount)
        // For 16000 samples, starts run from -256 through 15872, giving 64 frames, which matches
        // the capacity estimate.
        for (start in -FFT_SIZE / 2 until samples.size step HOP_SIZE) {
            for (i in 0 until FFT_SIZE) {
                val index = start + i
                windowed[i] = if (index in samples.indices) {
                    samples[index] * hannWindow[i]
                } else {
                    0.0
                }
            }
            fft.powerSpectrum(windowed, power)
            val melRow = FloatArray(MEL_BANDS)
            for (mel in melRow.indices) {
                val filter = melFilters[mel]
                var energy = 0.0
                for (i in filter.weights.indices) {
                    // lastBin stays at or below 256 because upper is at most about FMAX, so
                    // indexing stays inside power.
                    energy += power[filter.firstBin + i] * filter.weights[i]
                }
                // Log compression: log10(1 + 10000 * energy).
                melRow[mel] = log10(1.0 + 10000.0 * energy).toFloat()
            }
            frames += melRow
        }
        return frames
    }

    /**
     * Stacks consecutive 128-frame patches, hopping 62 frames, yielding one
     * 12,288-float row per window. Inputs shorter than one patch yield no
     * windows.
     */
    fun stackPatches(frames: List<FloatArray>): List<FloatArray> {
        if (frames.size < PATCH_FRAMES) return emptyList()
        // For 300 frames: 1 + 172 / 62 = 3 windows, starting at 0, 62 and 124. Frames 252 to 299
        // are dropped.
        val windowCount = 1 + (frames.size - PATCH_FRAMES) / PATCH_HOP_FRAMES
        val windows = ArrayList<FloatArray>(windowCount)
        for (window in 0 until windowCount) {
            // Frame-major layout: band b of frame f sits at f * 96 + b.
            val row = FloatArray(PATCH_FRAMES * MEL_BANDS)
            for (offset in 0 until PATCH_FRAMES) {
                frames[window * PATCH_HOP_FRAMES + offset]
                    .copyInto(row, offset * MEL_BANDS)
            }
            windows += row
        }
        return windows
    }

    private class MelFilter(val firstBin: Int, val weights: DoubleArray)

    private fun buildFilterbank(): List<MelFilter> {
        // MEL_BANDS + 2 band edge frequencies, evenly spaced in mel.
        val melLow = hzToMel(FMIN)
        val melHigh = hzToMel(FMAX)
        val melStep = (melHigh - melLow) / (MEL_BANDS + 1)
        val edges = DoubleArray(MEL_BANDS + 2) { i -> melToHz(melLow + i * melStep) }
        /**
         * Bin spacing assumes FMAX is the Nyquist frequency, meaning 16 kHz input: 8000 / 256 =
         * 31.25 Hz.
         */
        val binWidth = FMAX / (binCount - 1)

        return (0 until MEL_BANDS).map { mel ->
            val lower = edges[mel]
            val center = edges[mel + 1]
            val upper = edges[mel + 2]
            val ramp = center - lower
            val fall = upper - center
            // Even the lowest bands span about 62 Hz, which is wider than one bin, so every filter
            // gets at least one weight.
            val firstBin = ceil(lower / binWidth).toInt()
            val lastBin = floor(upper / binWidth).toInt()
            // Slaney-style area normalization: divide by half the band width.
            val norm = (ramp + fall) / 2.0
            val weights = DoubleArray(lastBin - firstBin + 1) { i ->
                val freq = (firstBin + i) * binWidth
                val weight = if (freq < center) (freq - lower) / ramp else (upper - freq) / fall
                weight / norm
            }
            MelFilter(firstBin, weights)
        }
    }

    /**
     * Slaney's mel scale for Hz: linear below 1 kHz (15 mel),
     * logarithmic above.
     */
    private companion object {
        val logStep = ln(6.4) / 27.0 // log-region slope (Slaney)

        /**
         * Both branches give 15 mel at 1000 Hz. 8000 Hz maps to about 45.2 mel.
         */
        fun hzToMel(hz: Double): Double = if (hz < 1000.0) {
            hz * 0.015
        } else {
            15.0 + ln(hz / 1000.0) / logStep
        }

        fun melToHz(mel: Double): Double = if (mel < 15.0) {
            mel / 0.015
        } else {
            1000.0 * exp(logStep * (mel - 15.0))
        }
    }
}

private const val FFT_SIZE = 512
private const val HOP_SIZE = 256
private const val MEL_BANDS = 96
private const val FMIN = 0.0
private const val FMAX = 8000.0

/** The model's input patch layout. */
private const val PATCH_FRAMES = 128
/**
 * Consecutive patches overlap by 128 - 62 = 66 frames.
 */
private const val PATCH_HOP_FRAMES = 62
