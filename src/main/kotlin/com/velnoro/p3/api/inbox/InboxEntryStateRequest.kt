/*
 * kotlinx-serializable body carrying one state value as unvalidated free text.
 */
package com.velnoro.p3.api.inbox

import kotlinx.serialization.Serializable

@Serializable
data class InboxEntryStateRequest(
    val state: String,
)
