/*
 * Serializable plan for one contribution interval, giving its currency, amount bounds and preset
 * amounts.
 */
package com.velnoro.p3.api.billing

import kotlinx.serialization.Serializable

/**
 * The recommended amount defaults to null, so decoded input may leave it out.
 */
@Serializable
data class ContributionPlanDto(
    val interval: ContributionInterval,
    val currency: String,
    val minAmountMinor: Long,
    val maxAmountMinor: Long,
    val presetAmountsMinor: List<Long>,
    val recommendedAmountMinor: Long? = null,
)
