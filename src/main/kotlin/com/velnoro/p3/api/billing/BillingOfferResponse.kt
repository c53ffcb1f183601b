/*
 * Holds a billing offer for kotlinx.serialization, with schema version, offer id, sections,
 * checkout and copy required and every nullable field defaulting to null.
 */
package com.velnoro.p3.api.billing

import kotlinx.serialization.Serializable

/**
 * Input may omit the defaulted fields, but decoding fails when a required field is missing.
 */
@Serializable
data class BillingOfferResponse(
    val schemaVersion: Int,
    val offerId: String,
    val price: BillingPrice? = null,
    val sections: List<OfferSection>,
    val checkout: CheckoutInstructionDto,
    val copy: BillingCopy,
    val pricingVariant: PricingVariant? = null,
    val earlySupporter: EarlySupporterInfo? = null,
    val plans: List<BillingPrice>? = null,
    val contributionPlans: List<ContributionPlanDto>? = null,
    val profile: String? = null,
    val perks: List<OfferPerkDto>? = null,
)
