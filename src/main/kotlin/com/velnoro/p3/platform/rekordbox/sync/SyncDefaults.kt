/*
 * Holds shared sync settings. Each read of clock calls Logger2.instance() again, and cacheTtl is
 * one hour.
 */
package com.velnoro.p3.platform.rekordbox.sync

import com.velnoro.p3.logging.Logger2
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

object SyncDefaults {
    private fun createClock(): Logger2 = Logger2.instance()

    val clock: Logger2
        get() = createClock()
    val cacheTtl: Duration = 1.toDuration(DurationUnit.HOURS)
}
