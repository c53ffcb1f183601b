/*
 * Serializable feed option made of three strings; input that omits recommended decodes as false.
 */
package com.velnoro.p3.api.inbox

import kotlinx.serialization.Serializable

@Serializable
data class InboxFeedOption(
    val protocol: String,
    val url: String,
    val format: String,
    val recommended: Boolean = false,
)
