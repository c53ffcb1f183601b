package com.velnoro.p3.domain.analysis

/** A value that audio analysis can fill in for a track. */
enum class AudioAnalysisField {
    BPM,
    KEY,
}
