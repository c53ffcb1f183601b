package com.velnoro.p3.api.inbox

import kotlinx.serialization.Serializable

/** A discovered service. */
@Serializable
data class InboxFound(
    val name: String,
    val kind: String,
    val handle: String? = null,
    val pageUrl: String? = null,
    val artworkUrl: String? = null,
    /** Account display label; null when absent. */
    val accountLabel: String? = null,
    val artistCount: Int? = null,
    val releaseCount: Int? = null,
    val trackCount: Int? = null,
    val entryCount: Int? = null,
)
