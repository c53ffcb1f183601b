package com.velnoro.p3.domain.fingerprint

import com.velnoro.domain.sound.Fft
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.max

/**
 * Spectrogram peak picking for audio fingerprints.
 *
 * Audio is read in 128-sample hops into a 2048-sample ring, Hann-windowed and
 * transformed. The last 256 power spectra and their smoothed maxima are kept,
 * and peaks are picked from the spectrum 46 frames behind the newest one.
 */
object FingerprintExtractor {

    /**
     * Hann window over the full 2048-point frame: `0.5·(1 − cos(2π(t+1)/2049))`.
     */
    private val HANN_WINDOW = DoubleArray(2048) { t ->
        0.5 - 0.5 * cos(2.0 * Math.PI * (t + 1) / 2049)
    }

    // History slots, relative to the next slot to write (modulo 256), whose smoothed
    // value one bin below a peak the peak must also exceed.
    private val TIME_NEIGHBORS = intArrayOf(-53, -45) +
        (165..200 step 7).toList().toIntArray() +
        (214..249 step 7).toList().toIntArray()

    /**
     * magnitude is the truncated log-scale value, used only to rank peaks within a group.
     */
    private class Peak(val frame: Int, val bin64: Int, val magnitude: Int)

    fun extract(audio: FloatArray): Fingerprint {
        val peaks = selectPeaks(findPeaks(audio))
        // frameCount drops a trailing partial hop: 1000 samples give 7 frames.
        return Fingerprint(
            peakFrames = IntArray(peaks.size) { peaks[it].frame },
            peakBins64 = IntArray(peaks.size) { peaks[it].bin64 },
            frameCount = audio.size / 128,
        )
    }

    /** Log magnitude, floored at 1/64, on the scale peaks are interpolated and ranked on. */
    private fun logScale(magnitude: Double): Double =
        ln(max(1.0 / 64, magnitude)) * 1477.3 + 6144

    // Bin offsets of the smoothed neighbours a peak must exceed.
    private val binOffsets = intArrayOf(-10, -7, -4, -3, 1, 2, 5, 8)

    /**
     * Runs the frames through the FFT, keeps each power spectrum and a rolling maximum
     * over neighbouring bins and earlier frames, and collects peaks once 46 frames are in.
     */
    private fun findPeaks(audio: FloatArray): List<Peak> {
        val fft = Fft(2048)
        val ring = DoubleArray(2048)
        var fill = 0 // next ring position to write, which also holds the oldest sample
        val windowed = DoubleArray(2048)
        val power = DoubleArray(1025)
        // The last 256 power spectra and their smoothed maxima, indexed modulo 256.
        val spectra = Array(256) { DoubleArray(1025) }
        val maxima = Array(256) { DoubleArray(1025) }
        var cur = 0
        var written = 0
        val freqMaxima = DoubleArray(1025)
        val peaks = ArrayList<Peak>()

        var t = 0
        // Trailing samples short of a full 128-sample hop are never read.
        while (t + 128 <= audio.size) {
            for (s in 0 until 128) {
                ring[fill + s] = audio[t + s] * 32768.0
            }
            // fill wraps to 0 every 16 hops.
            fill = (fill + 128) % 2048
            t += 128

            for (i in 0 until 2048) {
                // Starting at fill orders the ring oldest to newest; for the first 15 hops its
                // leading part is still zeros.
                windowed[i] = ring[(fill + i) % 2048] * HANN_WINDOW[i]
            }
            fft.powerSpectrum(windowed, power)

            val row = spectra[cur]
            for (j in 0 until 1025) {
                // The floor keeps every stored power above zero.
                row[j] = max(power[j] / 131072, 1e-10)
            }
            // Maximum over each bin and the two above it.
            for (j in 0 until 1022) {
                freqMaxima[j] = max(row[j], max(row[j + 1], row[j + 2]))
            }
            for (j in 1022 until 1025) {
                freqMaxima[j] = row[j]
            }
            // Carry the new maxima back into the rows 1, 3 and 6 frames old, each
            // step taking on the result of the one before.
            val slot1 = maxima[(cur - 1 + 256) % 256]
            val slot3 = maxima[(cur - 3 + 256) % 256]
            val slot6 = maxima[(cur - 6 + 256) % 256]
            for (j in 0 until 1025) {
                val m1 = max(freqMaxima[j], slot1[j])
                slot1[j] = m1
                val m3 = max(m1, slot3[j])
                slot3[j] = m3
                slot6[j] = max(m3, slot6[j])
            }
            // The newest row holds only its own frequency maxima until later frames fold into it.
            freqMaxima.copyInto(maxima[cur])

            cur = (cur + 1) % 256
            // At written = 46 the raw row 46 back is slot 0, giving peak frame 0. Below 49 frames
            // the smoothed row read is still all zeros.
            if (++written >= 46) {
                collectPeaks(spectra, maxima, cur, written, peaks)
            }
        }

        return peaks
    }

    private fun collectPeaks(
        spectra: Array<DoubleArray>,
        maxima: Array<DoubleArray>,
        head: Int,
        frames: Int,
        peaks: MutableList<Peak>,
    ) {
        // Raw spectrum 46 frames back, smoothed maxima 49 frames back.
        val raw = spectra[(head - 46 + 256) % 256]
        val smoothed = maxima[(head - 49 + 256) % 256]
        // The bin range leaves room for the neighbour offsets at both ends.
        for (f in 10 until 1015) {
            val mag = raw[f]
            // Below 1/64 logScale would clamp, so such bins never become peaks.
            if (mag < 1.0 / 64) continue
            if (mag < smoothed[f - 1]) continue
            var localMax = 0.0
            for (db in binOffsets) localMax = max(localMax, smoothed[f + db])
            if (mag <= localMax) continue
            for (dt in TIME_NEIGHBORS) {
                // head + dt can go negative (10 − 53 = −43), and the double modulo maps it to slot
                // 213.
                localMax = max(localMax, maxima[((head + dt) % 256 + 256) % 256][f - 1])
            }
            if (mag <= localMax) continue

            val magF = logScale(mag)
            val logMagF = logScale(raw[f - 1])
            val logMagFP = logScale(raw[f + 1])

            // Parabolic interpolation of the peak position, in 1/64 bins.
            val curvature = 2 * magF - logMagF - logMagFP
            // Non-positive curvature is no maximum on the log scale and would divide by zero or
            // flip the offset.
            if (curvature <= 0.0) continue
            // Example: f = 100, logs 8, 10, 9 give curvature 3 and 6400 + 32/3 ≈ 6410.7.
            val freqQ6 = f * 64 + 32 * (logMagFP - logMagF) / curvature
            // 1/64-bin units to Hz
            val freq = freqQ6 * 0.1220703125
            if (freq <= 250.0 || freq >= 5500.0) continue
            peaks.add(Peak(frames - 46, freqQ6.toInt(), magF.toInt()))
        }
    }

    private fun selectPeaks(peaks: List<Peak>): List<Peak> {
        // Frames 0–124 form group 0, 125–249 group 1, and so on.
        val frameGroup = 125
        val groups = LinkedHashMap<Int, MutableList<Peak>>()
        for (peak in peaks) {
            groups.getOrPut(peak.frame / frameGroup) { ArrayList() }.add(peak)
        }
        // Per group, the 30 strongest peaks, in frame then bin order.
        return groups.toList().sortedBy { it.first }.flatMap { (_, g) ->
            g.sortedByDescending { it.magnitude }.take(30)
                .sortedWith(compareBy({ it.frame }, { it.bin64 }))
        }
    }

}
