/*
 * Serializable platform-and-ref record; url, role and label may be left out when decoding and then
 * take their defaults.
 */
package com.velnoro.p3.api.inbox

import kotlinx.serialization.Serializable

@Serializable data class InboxCopy(
    val platform: String,
    val ref:      String,
    val url:      String? = null,
    val role:     String  = "publisher",
    val label:    String? = null,
)
