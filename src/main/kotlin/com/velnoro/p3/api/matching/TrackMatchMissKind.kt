package com.velnoro.p3.api.matching

import kotlinx.serialization.Serializable

/** Kind of a reported track-match miss; no code builds a report yet, so no kind is named. */
@Serializable
enum class TrackMatchMissKind
