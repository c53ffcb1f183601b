package com.velnoro.p3.api.inbox

import kotlinx.serialization.Serializable

/**
 * Request to resolve a free-text [address] into a feed, with optional
 * lookups on the fediverse and on music servers.
 */
@Serializable
data class InboxResolveRequest(
    val address: String,
    // Default fields are only written when the encoder is set to encode defaults.
    val fediverse: Boolean = false,
    val musicServers: Boolean = false,
)
