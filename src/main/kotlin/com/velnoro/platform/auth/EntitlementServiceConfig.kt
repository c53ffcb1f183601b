package com.velnoro.platform.auth

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Tunable configuration for the entitlement service.
 */
data class EntitlementServiceConfig(
    /** Interval between automatic periodic entitlement refreshes. */
    val refreshInterval: Duration = 15.toDuration(DurationUnit.MINUTES),
    /** Whether the periodic refresh runs. */
    val periodicRefreshEnabled: Boolean = true,
    /** Whether a refresh runs when the app returns to the foreground. */
    val foregroundRefreshEnabled: Boolean = true,
)
