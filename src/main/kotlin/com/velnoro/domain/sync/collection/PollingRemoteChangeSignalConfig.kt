/*
 * Holds the wait between status polls, three minutes by default.
 */
package com.velnoro.domain.sync.collection

import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

data class PollingRemoteChangeSignalConfig(
    val interval: Duration = 3.minutes
)
