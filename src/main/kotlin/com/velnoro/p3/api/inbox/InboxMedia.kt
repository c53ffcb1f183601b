/*
 * Serializable media reference: a URL and an optional MIME type.
 */
package com.velnoro.p3.api.inbox

import kotlinx.serialization.Serializable

@Serializable
data class InboxMedia(
    val url: String,
    val mime: String? = null,
) {
    companion object
}
