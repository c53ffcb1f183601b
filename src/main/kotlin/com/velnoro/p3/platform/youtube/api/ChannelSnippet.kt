/*
 * Carries a channel's title from JSON; title is required and has no default.
 */
package com.velnoro.p3.platform.youtube.api

import kotlinx.serialization.Serializable

@Serializable
internal data class ChannelSnippet(
    val title: String,
)
