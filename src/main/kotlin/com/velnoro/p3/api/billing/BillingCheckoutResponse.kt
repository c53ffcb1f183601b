/*
 * Describes a checkout reply with schema version and checkout instructions; pricingVariant
 * defaults to null when absent.
 */
package com.velnoro.p3.api.billing

import kotlinx.serialization.Serializable

@Serializable
data class BillingCheckoutResponse(
    val schemaVersion: Int,
    val checkout: CheckoutInstructionDto,
    val pricingVariant: PricingVariant? = null,
)
