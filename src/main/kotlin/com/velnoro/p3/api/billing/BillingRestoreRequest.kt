/*
 * Serializable restore request carrying a provider, a payload string and a distribution channel;
 * the provider is encoded through BillingProviderIdSerializer.
 */
package com.velnoro.p3.api.billing

import kotlinx.serialization.Serializable

@Serializable
data class BillingRestoreRequest(
    @Serializable(with = BillingProviderIdSerializer::class)
    val provider: BillingProviderId,
    val payload: String,
    val channel: DistributionChannel,
)
