package com.velnoro.p3.api.billing

import kotlinx.serialization.Serializable

/**
 * Response to cancelling a subscription.
 *
 * @property schemaVersion Version of the JSON schema.
 * @property status The resulting subscription status.
 * @property copy User-facing UI strings.
 * @property manage Instructions for managing the subscription.
 * @property periodEnd End of the current period, if present.
 */
@Serializable
data class BillingCancelResponse(
    val schemaVersion: Int,
    val status: SubscriptionStatus,
    val copy: BillingCopy,
    val manage: ManageInstructionDto,
    val periodEnd: String? = null,
)
