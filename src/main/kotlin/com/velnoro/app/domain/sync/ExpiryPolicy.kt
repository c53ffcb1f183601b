/*
 * Treats a null instant, or one strictly more than thirty days before now, as expired.
 */
package com.velnoro.app.domain.sync

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.Instant
import kotlin.time.toDuration

object ExpiryPolicy {
    private val maxAge: Duration = 30.toDuration(DurationUnit.DAYS)

    fun isExpired(instant: Instant?, now: Instant): Boolean {
        if (instant == null) return true
        return now - instant > maxAge
    }
}
