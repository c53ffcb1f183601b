/*
 * Each constant reads and writes under its @SerialName text, such as "open_url", not under its
 * Kotlin name.
 */
package com.velnoro.p3.api.billing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** How a subscription is managed. */
@Serializable
enum class ManageKind {
    @SerialName("open_url") OPEN_URL,
    @SerialName("native_manage") NATIVE_MANAGE,
    @SerialName("backend_cancel") BACKEND_CANCEL,
}
