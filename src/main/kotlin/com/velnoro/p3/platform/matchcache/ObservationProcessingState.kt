package com.velnoro.p3.platform.matchcache

import kotlinx.serialization.Serializable

/** The server's processing state of an accepted observation, kept as the server names it. */
@Serializable
@JvmInline
value class ObservationProcessingState(val value: String)
