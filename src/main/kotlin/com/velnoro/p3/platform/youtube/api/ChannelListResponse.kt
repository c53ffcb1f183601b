/*
 * Wraps a channel list reply; items is required in the JSON, though an empty array decodes to an
 * empty list.
 */
package com.velnoro.p3.platform.youtube.api

import kotlinx.serialization.Serializable

@Serializable
internal data class ChannelListResponse(
    val items: List<Channel>,
)
