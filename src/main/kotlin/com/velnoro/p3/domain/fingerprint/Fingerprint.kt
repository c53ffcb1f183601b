package com.velnoro.p3.domain.fingerprint

/**
 * A recording reduced to its spectrogram peaks, kept as parallel arrays of the
 * peak frame and the peak frequency in 1/64 of a bin.
 */
class Fingerprint(
    // frame index of each peak
    val peakFrames: IntArray,
    // frequency of each peak, in 1/64 of a bin
    val peakBins64: IntArray,
    // length of the recording in 128-sample frames
    val frameCount: Int,
) {
    init {
        // Both arrays describe the same peaks index by index, so construction fails when their
        // sizes differ.
        require(peakFrames.size == peakBins64.size) { "Peak arrays differ in size" }
    }

    /**
     * Valid for both arrays because of the size check above.
     */
    val peakCount get() = peakFrames.size
}
