/*
 * Serializable payload of three required strings plus a fediverse flag that defaults to false when
 * omitted.
 */
package com.velnoro.p3.api.inbox

import kotlinx.serialization.Serializable

@Serializable
data class InboxFollowRequest(
    val address: String,
    val protocol: String,
    val url: String,
    val fediverse: Boolean = false,
)
