/*
 * Serializable wrapper carrying a single inbox name field.
 */
package com.velnoro.p3.api.inbox

import kotlinx.serialization.Serializable

@Serializable
data class InboxHandleRequest(val name: String) {
    companion object
}
