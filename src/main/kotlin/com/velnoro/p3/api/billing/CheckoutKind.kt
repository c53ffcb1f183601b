package com.velnoro.p3.api.billing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** How a checkout is carried out. */
@Serializable
enum class CheckoutKind {
    @SerialName("open_url") OPEN_URL,
    @SerialName("native_store") NATIVE_STORE,
    @SerialName("unavailable") UNAVAILABLE,
}
