package com.velnoro.p3.domain.analysis

/** Outcome of one audio analysis run. */
enum class AudioAnalysisResultStatus {
    SUCCESS,
    NO_RESULT,
    FAILED,
}
