/*
 * Holds one channel decoded from JSON; only its snippet is read, and the snippet must be present.
 */
package com.velnoro.p3.platform.youtube.api

import kotlinx.serialization.Serializable

@Serializable
internal data class Channel(
    val snippet: ChannelSnippet,
)
