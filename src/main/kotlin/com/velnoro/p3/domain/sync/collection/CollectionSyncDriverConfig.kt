package com.velnoro.p3.domain.sync.collection

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

/**
 * Timing and behaviour settings of the collection sync driver.
 */
data class CollectionSyncDriverConfig(
    val periodicInterval: Duration = 3.minutes,
    /**
     * Debounce applied to the reactive collectors.
     */
    val debounce: Duration = 5.seconds,
    /**
     * Short coalescing debounce applied to sync hints. NOT [debounce].
     */
    val hintDebounce: Duration = 300.milliseconds,
    val minBackoff: Duration = 10.seconds,
    val maxBackoff: Duration = 5.minutes,
    val paidOverride: Boolean = false,
    val periodicEnabled: Boolean = true,
    /**
     * Bound on how many consecutive drain rounds are run in a row.
     */
    val maxConsecutiveDrainCycles: Int = 8,
    /**
     * Whether automatic collection cycles keep running while the app is
     * backgrounded. Default false.
     */
    val syncWhileInBackground: Boolean = false,
)
