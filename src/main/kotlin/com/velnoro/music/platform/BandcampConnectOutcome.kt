package com.velnoro.music.platform

/**
 * Outcome of connecting either or both Bandcamp credential layers at once.
 */
data class BandcampConnectOutcome(
    /** Profile layer failed; null if it succeeded. */
    val profileError: BandcampProfileConnectError?,
    /** Full layer failed; null if it succeeded. */
    val fullAccessError: BandcampFullAccessConnectError?,
    /** At least one layer connected. */
    val anyConnected: Boolean
)
