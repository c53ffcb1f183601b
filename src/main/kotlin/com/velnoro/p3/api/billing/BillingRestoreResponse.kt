/*
 * Serializable payload pairing a schema version with subscription status and billing copy.
 */
package com.velnoro.p3.api.billing

import kotlinx.serialization.Serializable

@Serializable
data class BillingRestoreResponse(
    val schemaVersion: Int,
    val status: SubscriptionStatus,
    val copy: BillingCopy,
)
