/*
 * Carries a subscription's billing state as a serializable response, with schemaVersion, status,
 * copy and manage required.
 */
package com.velnoro.p3.api.billing

import kotlinx.serialization.Serializable

/**
 * Properties that default to null may be missing from decoded input.
 */
@Serializable
data class BillingSubscriptionResponse(
    val schemaVersion: Int,

    val status: SubscriptionStatus,
    val provider: BillingProviderId? = null,

    val channel: DistributionChannel? = null,

    val periodEnd: String? = null,

    val priceDisplay: String? = null,

    val pricingVariant: PricingVariant? = null,

    val subscriberName: String? = null,

    val copy: BillingCopy,

    val manage: ManageInstructionDto,

    val accessCodeDisplay: String? = null,
)
