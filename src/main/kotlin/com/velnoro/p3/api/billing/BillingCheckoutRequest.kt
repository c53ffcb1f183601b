/*
 * Describes a checkout request body where only channel is required; omitted fields take their
 * defaults, so maxSchemaVersion falls back to 1.
 */
package com.velnoro.p3.api.billing

import kotlinx.serialization.Serializable

@Serializable
data class BillingCheckoutRequest(
    val channel: DistributionChannel,
    val appVersion: String? = null,
    val maxSchemaVersion: Int = 1,
    val contribution: ContributionRequest? = null,
    val returnUrl: String? = null,
)
