package com.velnoro.p3.platform.matchcache

import kotlinx.serialization.Serializable

/** The search pass an attempt belonged to (sent by name). No caller names a pass yet. */
@Serializable
enum class SearchPass
