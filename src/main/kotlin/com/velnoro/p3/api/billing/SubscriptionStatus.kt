package com.velnoro.p3.api.billing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Status of the account's supporter subscription; every status but NONE, EXPIRED and CANCELED is active. */
@Serializable
enum class SubscriptionStatus {
    @SerialName("none") NONE,
    @SerialName("active") ACTIVE,
    @SerialName("expired") EXPIRED,
    @SerialName("canceled") CANCELED,
}
