package com.velnoro.platform.billing

import com.velnoro.p3.api.billing.ContributionInterval
import com.velnoro.p3.api.billing.ContributionRequest

/**
 * One recurring contribution option with its monthly bounds and presets.
 */
data class SupporterContributionPlan(
    /** Billing cadence. Contribution amounts below are monthly amounts, not this cadence. */
    public val interval: ContributionInterval,
    /** Currency code for every amount in this option. */
    public val currency: String,
    /** Smallest monthly contribution, in currency minor units. */
    public val minPerMonthMinor: Long,
    /** Largest monthly contribution, in currency minor units. */
    public val maxPerMonthMinor: Long,
    /** Monthly preset amounts, in currency minor units. */
    public val presetsPerMonthMinor: List<Long>,
    /** Recommended monthly amount, when present. */
    public val recommendedPerMonthMinor: Long?,
) {
    /**
     * Number of monthly contributions represented by one charge of this interval. Monthly stays 1;
     * yearly is 12.
     */
    public val monthsInInterval: Int
        get() = if (interval == ContributionInterval.YEAR) 12 else 1

    /**
     * Default monthly amount: the recommendation, otherwise the middle of the monthly presets.
     */
    public val suggestedPerMonthMinor: Long
        get() = recommendedPerMonthMinor ?: presetsPerMonthMinor[(presetsPerMonthMinor.size - 1) / 2]

    /** Scales a monthly amount to this option's interval. */
    public fun scaleToInterval(perMonthMinor: Long): Long = perMonthMinor * monthsInInterval

    /** Request for this option at a selected monthly amount. */
    public fun createRequest(perMonthMinor: Long): ContributionRequest =
        ContributionRequest(interval, scaleToInterval(perMonthMinor))
}
