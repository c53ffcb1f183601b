package com.velnoro.p3.domain.analysis

/** One peak in the BPM histogram. */
data class BpmHistogramPeak(val bpm: Int, val mass: Double, val score: Double)
