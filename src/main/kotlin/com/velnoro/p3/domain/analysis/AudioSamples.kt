package com.velnoro.p3.domain.analysis

/** Decoded mono PCM, scaled to -1..1. */
class AudioSamples(val samples: FloatArray, val sampleRate: Int)
