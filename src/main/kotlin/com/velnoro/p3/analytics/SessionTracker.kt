package com.velnoro.p3.analytics

import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

/**
 * Process-wide session identifier with a 30-minute inactivity timeout.
 * The id rotates when a background gap of at least the timeout ends.
 */
class SessionTracker(private val clock: Clock = Clock.System) {

    /**
     * Volatile so that other threads see a rotated id.
     */
    @Volatile
    var sessionId: String = generateSessionId()
        private set

    private var backgroundedAt: Instant? = null

    fun markBackgrounded() {
        backgroundedAt = clock.now()
    }

    /**
     * Called on foreground. Returns the elapsed background duration (null
     * if the app was not flagged as backgrounded since the last call) and
     * rotates the session if the gap reached the inactivity timeout.
     */
    fun consumeBackgroundDuration(): Duration? {
        val since = backgroundedAt ?: return null
        // Cleared before measuring, so a second foreground call with no new background mark
        // returns null and cannot rotate again.
        backgroundedAt = null
        val elapsed = clock.now() - since
        // A gap of exactly 30 minutes already rotates the id, while 29:59 keeps it.
        if (elapsed >= sessionTimeout) {
            sessionId = generateSessionId()
        }
        return elapsed
    }

    @OptIn(ExperimentalUuidApi::class)
    private fun generateSessionId(): String = Uuid.random().toString()

    companion object {
        private val sessionTimeout: Duration = 30.minutes
    }
}
