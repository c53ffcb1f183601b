package com.velnoro.p3.api.billing

import kotlinx.serialization.Serializable

/** A billing provider; [wire] is its name in the API. FAKE is never accepted from the server. */
@Serializable(with = BillingProviderIdSerializer::class)
enum class BillingProviderId(val wire: String) {
    VATLY("vatly"),
    APPLE("apple"),
    GOOGLE("google"),
    FAKE("fake"),
}
