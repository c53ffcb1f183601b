/*
 * Serializable payload holding one required paused flag; having no default, it must be present
 * when decoded.
 */
package com.velnoro.p3.api.inbox

import kotlinx.serialization.Serializable

@Serializable
data class InboxFollowPatch(
    val paused: Boolean,
)
