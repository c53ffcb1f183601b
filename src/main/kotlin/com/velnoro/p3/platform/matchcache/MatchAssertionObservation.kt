/*
 * Pairs a left and right subject with an origin; all three fields lack defaults and are required.
 */
package com.velnoro.p3.platform.matchcache

import kotlinx.serialization.Serializable

@Serializable
public data class MatchAssertionObservation(
    val left: ObservationSubject,
    val right: ObservationSubject,
    val origin: MatchAssertionOrigin,
) {
    public companion object
}
