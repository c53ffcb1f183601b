package com.velnoro.domain.sound

/** Computes a one-sided power spectrum from samples using a Cooley-Tukey FFT.
 * Reusable: instantiate once per [size], feed successive sample buffers to [powerSpectrum]. */
class Fft(private val size: Int) {
    private val cosTable: DoubleArray
    private val sinTable: DoubleArray
    private val bitReversed: IntArray
    private val real: DoubleArray
    private val imag: DoubleArray

    init {
        // size and (size - 1) clears the lowest set bit, so it is zero only for powers of two: 8
        // and 7 is 0, but 12 and 11 is 8.
        require(size > 1 && (size and (size - 1)) == 0) { "FFT size must be a power of two" }
        // Precompute twiddle factors once per size, along with the bit reversal table
        // a Cooley-Tukey FFT needs to reorder the input in place before any butterflies run.
        cosTable = DoubleArray(size / 2) { kotlin.math.cos(2.0 * kotlin.math.PI * it / size) }
        // The sine is negated so the twiddles are e^(-2πik/size), which gives a forward transform.
        sinTable = DoubleArray(size / 2) { -kotlin.math.sin(2.0 * kotlin.math.PI * it / size) }
        // This is log2(size); for example, size 1024 gives 10 bits.
        val bits = 31 - Integer.numberOfLeadingZeros(size)
        bitReversed = IntArray(size) { reverseBits(it, bits) }
        real = DoubleArray(size)
        imag = DoubleArray(size)
    }

    /** Computes |X[k]|^2 for k in 0..size/2 — the non-negative-frequency half of the
     * spectrum — writing the result into [output] (which must be at least size/2+1 entries). */
    fun powerSpectrum(input: DoubleArray, output: DoubleArray) {
        // Input must hold at least size samples; imag is reset because the buffers carry over
        // between calls, so one instance must not be used concurrently.
        for (i in 0 until size) {
            real[bitReversed[i]] = input[i]
            imag[bitReversed[i]] = 0.0
        }
        var block = 2
        while (block <= size) {
            val half = block / 2
            // The stride maps this block onto the full-size table: with size 8 and block 4, stride
            // 2 reads entries 0 and 2.
            val stride = size / block
            var start = 0
            while (start < size) {
                for (k in 0 until half) {
                    val twiddleCos = cosTable[k * stride]
                    val twiddleSin = sinTable[k * stride]
                    val top = start + k
                    val bottom = top + half
                    val tReal = real[bottom] * twiddleCos - imag[bottom] * twiddleSin
                    val tImag = real[bottom] * twiddleSin + imag[bottom] * twiddleCos
                    real[bottom] = real[top] - tReal
                    imag[bottom] = imag[top] - tImag
                    real[top] += tReal
                    imag[top] += tImag
                }
                start += block
            }
            block *= 2
        }
        // The range includes both DC and Nyquist, so it writes size/2+1 entries.
        for (k in 0..size / 2) {
            output[k] = real[k] * real[k] + imag[k] * imag[k]
        }
    }

    private fun reverseBits(value: Int, bits: Int): Int {
        var v = value
        var result = 0
        for (bit in 0 until bits) {
            result = (result shl 1) or (v and 1)
            v = v shr 1
        }
        return result
    }
}
