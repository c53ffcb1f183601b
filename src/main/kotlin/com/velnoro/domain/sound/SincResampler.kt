/*
 * Resamples mono float audio by band-limited interpolation with a Kaiser-windowed sinc kernel,
 * read from a lazily built lookup table by linear interpolation. resample reduces the rate ratio
 * by its gcd and takes the polyphase path when the reduced output rate gives at most 1024 phases;
 * otherwise it takes the direct path. Both paths scale the cutoff down when downsampling, treat
 * samples past either end as zero, and multiply each sum by the cutoff to restore unit gain. The
 * output length is the input length divided by srcRate/dstRate, floored.
 */
package com.velnoro.domain.sound

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.sqrt

internal object SincResampler {

    /** Resamples a mono float array to dstRate. */
    fun resample(samples: FloatArray, srcRate: Int, dstRate: Int): FloatArray {
        require(srcRate > 0 && dstRate > 0) { "Sample rates must be positive" }
        // Equal rates or empty input still return a new array, so the caller never shares the
        // input buffer.
        if (srcRate == dstRate || samples.isEmpty()) return samples.copyOf()

        val g = gcd(srcRate, dstRate)
        val dst = dstRate / g
        // The cap limits the precomputed tables to at most 1024 tap arrays, each about
        // 2*halfWidth+1 long.
        return if (dst <= MAX_PHASES) {
            resamplePolyphase(samples, srcRate, dstRate, dst, srcRate / g)
        } else {
            resampleDirect(samples, srcRate, dstRate)
        }
    }

    /**
     * Polyphase path: with the rate ratio reduced to n/m, output i uses
     * phase `(n*i) mod m` and base sample `(n*i) / m`, so the per-phase
     * taps can be precomputed once.
     */
    private fun resamplePolyphase(
        samples: FloatArray,
        srcRate: Int,
        dstRate: Int,
        m: Int,
        n: Int,
    ): FloatArray {
        // For example, 44100 to 16000 gives a cutoff of 16000/44100*0.95, about 0.345, so
        // halfWidth is about 69.6 source samples.
        val cutoff = minOf(1.0, dstRate.toDouble() / srcRate) * CUTOFF_SCALE
        val halfWidth = KEEP_LOBES / cutoff
        // Per-phase taps on the integer grid around each fractional
        // output position.
        val starts = IntArray(m)
        val phases = arrayOfNulls<DoubleArray>(m)
        for (phase in 0 until m) {
            val pos = phase.toDouble() / m
            val start = ceil(pos - halfWidth).toInt()
            val end = floor(pos + halfWidth).toInt()
            starts[phase] = start
            val taps = DoubleArray(end - start + 1)
            for (t in taps.indices) {
                val d = abs(start + t - pos) * cutoff
                taps[t] = kernelAt(d)
            }
            phases[phase] = taps
        }

        val outLength = floor(samples.size / (srcRate.toDouble() / dstRate)).toInt()
        val out = FloatArray(outLength)
        for (i in 0 until outLength) {
            // Long arithmetic keeps n*i from overflowing Int on long inputs. For 44100 to 16000
            // (n=441, m=160) and i=1, the phase is 121 and the base is 2, giving source position
            // 2.75625.
            val index = (n.toLong() * i) % m
            val start = starts[index.toInt()]
            val taps = phases[index.toInt()]!!
            val basePos = ((i.toLong() * n) / m).toInt()
            // These bounds clip the tap range so that indices outside the samples are skipped,
            // which is the same as zero padding.
            val lowTap = maxOf(0, -(basePos + start))
            val highTap = minOf(taps.size - 1, samples.size - 1 - (basePos + start))
            var sum = 0.0
            for (t in lowTap..highTap) {
                sum += samples[basePos + start + t] * taps[t]
            }
            out[i] = (sum * cutoff).toFloat()
        }
        return out
    }

    /** Direct windowed-sinc for target rates too large to polyphase cheaply. */
    fun resampleDirect(samples: FloatArray, srcRate: Int, dstRate: Int): FloatArray {
        // Unlike the polyphase path, this path recomputes each tap from the table for every output
        // sample.
        val ratio = srcRate.toDouble() / dstRate
        val cutoff = minOf(1.0, dstRate.toDouble() / srcRate) * CUTOFF_SCALE
        val halfWidth = KEEP_LOBES / cutoff
        val outLength = floor(samples.size / ratio).toInt()
        val out = FloatArray(outLength)
        for (i in 0 until outLength) {
            val pos = i * ratio
            val start = ceil(pos - halfWidth).toInt()
            val end = floor(pos + halfWidth).toInt()

            var sum = 0.0
            for (j in maxOf(0, start)..minOf(samples.size - 1, end)) {
                val d = abs(j - pos) * cutoff
                sum += samples[j] * kernelAt(d)
            }
            out[i] = (sum * cutoff).toFloat()
        }
        return out
    }

    /** Kaiser-windowed sinc, linearly interpolated from a precomputed table. */
    private fun kernelAt(d: Double): Double {
        val kernel = kernel
        val idx = d * TABLE_RESOLUTION
        val lo = idx.toInt()
        // Distances of 24 lobes or more fall off the table's end and contribute nothing.
        if (lo >= kernel.size - 1) return 0.0
        val frac = idx - lo
        return kernel[lo] + (kernel[lo + 1] - kernel[lo]) * frac
    }

    private val kernel: DoubleArray by lazy { buildKernel() }

    private const val KEEP_LOBES = 24
    private const val CUTOFF_SCALE = 0.95
    private const val MAX_PHASES = 1024
    private const val TABLE_RESOLUTION = 512

    private fun gcd(a: Int, b: Int): Int {
        var x = a
        var y = b
        while (y != 0) {
            val t = x % y
            x = y
            y = t
        }
        return x
    }

    private fun besselI0(x: Double): Double {
        var sum = 1.0
        var term = 1.0
        val half = x / 2.0
        var k = 1
        // This sums the power series of ((x/2)^k/k!)^2 until a term drops below 1e-12 of the
        // running total.
        while (term > 1e-12 * sum) {
            term *= (half / k) * (half / k)
            sum += term
            k++
        }
        return sum
    }

    private fun buildKernel(): DoubleArray {
        val beta = 8.6
        val denom = besselI0(beta)
        val size = KEEP_LOBES * TABLE_RESOLUTION + 1
        return DoubleArray(size) { i ->
            val d = i.toDouble() / TABLE_RESOLUTION
            val sinc = if (i == 0) 1.0 else sin(PI * d) / (PI * d)
            // At r=1, the window reaches its edge exactly at the table's last entry, d=24.
            val r = d / KEEP_LOBES
            val window = besselI0(beta * sqrt(maxOf(0.0, 1.0 - r * r)))
            sinc * window / denom
        }
    }
}
