/*
 * Fixed durations: five seconds for both the idle and stale timeouts, and two seconds for the
 * retry delay.
 */
package com.velnoro.layout.domain.graph.flowfield

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

object FlowFieldTimeouts {
    val idleTimeout: Duration = 5.seconds
    val staleTimeout: Duration = 5.seconds
    val retryDelay: Duration = 2.seconds
}
