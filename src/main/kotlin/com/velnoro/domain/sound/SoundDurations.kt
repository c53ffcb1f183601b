/*
 * Internal duration constants for the sound package; oneMinute is written as sixty seconds.
 */
package com.velnoro.domain.sound

import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

internal val fiveMinutes   = 5.minutes
internal val oneMinute     = 60.seconds
internal val fiveSeconds   = 5.seconds
