/*
 * Serializable body reporting whether a device's download succeeded, with an optional error text.
 */
package com.velnoro.platform.bandcampdownloads

import kotlinx.serialization.Serializable

@Serializable
internal data class CompleteRequest(
    val deviceId: String,
    val ok: Boolean,
    val error: String?
)
