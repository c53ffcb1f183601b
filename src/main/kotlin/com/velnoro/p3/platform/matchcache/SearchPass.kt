package com.velnoro.p3.platform.matchcache

import kotlinx.serialization.Serializable

/** The search pass an attempt belonged to (sent by name): the orchestrator's modes, `SearchPass.valueOf(mode.name)`. */
@Serializable
enum class SearchPass { TRACK, UNIVERSAL }
