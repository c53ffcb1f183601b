/*
 * Serializable credit needing only a name; a missing artist or join decodes as null.
 */
package com.velnoro.p3.api.inbox

import kotlinx.serialization.Serializable

@Serializable data class InboxCredit(
    val name:   String,
    val artist: String? = null,
    val join:   String? = null,
)
