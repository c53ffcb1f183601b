/*
 * Serializable inbox identity record; displayName is optional and decodes to null when absent.
 */
package com.velnoro.p3.api.inbox

import kotlinx.serialization.Serializable

@Serializable
data class InboxHandle(
    val name: String,
    val host: String,
    val address: String,
    val actorUrl: String,
    val displayName: String? = null,
) {
    companion object
}
