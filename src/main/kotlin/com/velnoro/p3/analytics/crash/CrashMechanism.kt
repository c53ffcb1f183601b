package com.velnoro.p3.analytics.crash

/**
 * How an exception was caught: the `$exception` mechanism [type] (e.g. an uncaught handler),
 * the event's [level] and whether the app [handled] it.
 */
internal data class CrashMechanism(
    val type: String,
    val level: String,
    val handled: Boolean,
)
