/*
 * Holds a batch size and flush interval; construction throws IllegalArgumentException unless both
 * are positive.
 */
package com.velnoro.p3.platform.matchcache

import kotlin.time.Duration

data class SyncMergeBatchConfig(
    val batchSize: Int,
    val flushInterval: Duration,
) {
    init {
        require(batchSize > 0) { "batchSize must be > 0" }
        require(flushInterval.isPositive()) { "flushInterval must be > 0" }
    }
}
