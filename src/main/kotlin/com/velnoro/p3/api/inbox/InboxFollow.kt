/*
 * Holds one followed inbox source as a serializable value, with required identity and feed fields
 * plus optional display, scheduling and problem details.
 */
package com.velnoro.p3.api.inbox

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing from decoded input, and kotlinx.serialization then uses
 * the default (null, or false for paused); the other properties must be present.
 */
@Serializable
data class InboxFollow(
    val id: String,
    val kind: String,
    val name: String,
    val address: String,
    val protocol: String,
    val format: String,
    val feedUrl: String,
    val handle: String? = null,
    val accountLabel: String? = null,
    val pageUrl: String? = null,
    val artworkUrl: String? = null,
    val artistId: String? = null,
    val followedAtMs: Long,
    val paused: Boolean = false,
    val lastCheckedAtMs: Long? = null,
    val nextCheckAtMs: Long? = null,
    val problem: String? = null,
    val problemHost: String? = null,
    val followState: String? = null,
)
