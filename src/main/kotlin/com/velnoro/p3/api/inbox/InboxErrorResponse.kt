/*
 * kotlinx-serializable payload carrying a single error message string, nothing else.
 */
package com.velnoro.p3.api.inbox

import kotlinx.serialization.Serializable

@Serializable
data class InboxErrorResponse(
    val error: String,
)
