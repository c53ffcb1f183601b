package com.velnoro.p3.domain.analysis

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

object TimingConstants {
    /** Pause between two attempts of a failed audio analysis. */
    val analysisRetryDelay: Duration = 2.seconds
}
