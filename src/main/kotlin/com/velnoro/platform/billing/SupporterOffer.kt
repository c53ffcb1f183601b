package com.velnoro.platform.billing

import com.velnoro.p3.api.billing.ContributionInterval

/**
 * A supporter offer: its contribution plans and perks.
 */
data class SupporterOffer(
    /** Recurring contribution options. */
    public val plans: List<SupporterContributionPlan>,
    /** Current and upcoming perks. */
    public val perks: List<SupporterPerk>,
) {
    /**
     * Recomputed on each read, keeping the order of perks. A perk whose status is neither Current
     * nor Upcoming appears in neither list.
     */
    public val currentPerks: List<SupporterPerk> get() = perks.filter { it.status == SupporterPerkStatus.Current }
    public val upcomingPerks: List<SupporterPerk> get() = perks.filter { it.status == SupporterPerkStatus.Upcoming }

    /** First plan with the given interval, or null. */
    public fun planFor(interval: ContributionInterval): SupporterContributionPlan? =
        plans.firstOrNull { it.interval == interval }

    /** Minimum monthly amount of the monthly plan in minor units, or null when there is none. */
    public val monthlyMinimumMinor: Long?
        get() = planFor(ContributionInterval.MONTH)?.minPerMonthMinor
}
