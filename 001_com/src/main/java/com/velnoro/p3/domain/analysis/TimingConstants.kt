package com.velnoro.p3.domain.analysis

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * This top-level value is shared by every caller that imports it.
 */
val windowDuration: Duration = 2.seconds
