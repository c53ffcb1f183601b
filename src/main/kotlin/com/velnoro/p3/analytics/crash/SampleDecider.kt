package com.velnoro.p3.analytics.crash

import kotlin.time.Duration

/** Delivers a serialized crash event within [timeout]; true when it was accepted. */
internal interface SampleDecider {
    fun send(body: String, timeout: Duration): Boolean
}
