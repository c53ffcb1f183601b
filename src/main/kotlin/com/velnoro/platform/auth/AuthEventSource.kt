package com.velnoro.platform.auth

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

interface AuthEventSource {
    val events: Flow<AuthEvent>

    /** Sends [message] on the open session; false by default, when nothing is sent. */
    fun send(message: String): Boolean = false

    fun start()

    fun stop()

    /**
     * Default empty source — emits nothing, [start]/[stop] are no-ops.
     */
    object EMPTY : AuthEventSource {
        private val EMPTY_EVENTS: Flow<AuthEvent> = emptyFlow()
        // Every read returns the same shared empty flow, so each collector completes at once
        // without receiving anything.
        override val events: Flow<AuthEvent> get() = EMPTY_EVENTS
        override fun start() {}
        override fun stop() {}
    }
}
