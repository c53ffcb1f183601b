/*
 * Serializable request that carries a chosen contribution interval and an amount.
 */
package com.velnoro.p3.api.billing

import kotlinx.serialization.Serializable

@Serializable
data class ContributionRequest(
    val interval: ContributionInterval,
    val amountMinor: Long,
)
