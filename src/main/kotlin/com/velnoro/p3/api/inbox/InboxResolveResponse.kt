package com.velnoro.p3.api.inbox

import kotlinx.serialization.Serializable

/** Result of resolving an address: a found feed, options to choose from, or a problem. */
@Serializable
data class InboxResolveResponse(
    val found: InboxFound? = null,
    val options: List<InboxFeedOption> = emptyList(),
    val problem: String? = null,
    val problemHost: String? = null,
)
