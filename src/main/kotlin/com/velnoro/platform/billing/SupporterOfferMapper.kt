/*
 * Turns a billing offer response into a supporter offer state, returning Unusable with a reason at
 * the first failed check. Perks with an unknown status or a blank id or title are dropped, and at
 * least one current perk must remain. A checkout other than OPEN_URL gives CodesOnly without
 * plans; otherwise valid plans, converted to monthly amounts, make Ready.
 */
package com.velnoro.platform.billing

import com.velnoro.p3.api.billing.BillingOfferResponse
import com.velnoro.p3.api.billing.CheckoutKind
import com.velnoro.p3.api.billing.ContributionInterval
import com.velnoro.p3.api.billing.ContributionPlanDto

/**
 * Translates a raw [BillingOfferResponse] into [SupporterOfferState] values. Pure and synchronous.
 */
internal object SupporterOfferMapper {

    fun toOffer(response: BillingOfferResponse): SupporterOfferState {
        if (response.profile != "subscription_v2") {
            return SupporterOfferState.Unusable("profile not honored: ${response.profile}")
        }

        val perks = response.perks.orEmpty().mapNotNull { dto ->
            val status = when (dto.status) {
                "current" -> SupporterPerkStatus.Current
                "upcoming" -> SupporterPerkStatus.Upcoming
                else -> return@mapNotNull null
            }
            if (dto.id.isBlank() || dto.title.isBlank()) return@mapNotNull null
            SupporterPerk(
                id = dto.id,
                status = status,
                title = dto.title,
                body = dto.body?.takeIf { it.isNotBlank() },
            )
        }

        if (perks.none { it.status == SupporterPerkStatus.Current }) {
            return SupporterOfferState.Unusable("no current perks")
        }

        // Checked after the perk check, so CodesOnly still needs a current perk, and contribution
        // plans are then never parsed.
        if (response.checkout.kind != CheckoutKind.OPEN_URL) {
            return SupporterOfferState.CodesOnly(SupporterOffer(emptyList(), perks))
        }

        // distinctBy keeps only the first valid plan of each interval.
        val plans = response.contributionPlans.orEmpty()
            .mapNotNull { it.toContributionPlan() }
            .distinctBy { it.interval }

        if (plans.isEmpty()) {
            return SupporterOfferState.Unusable("no usable contribution plan")
        }

        return SupporterOfferState.Ready(SupporterOffer(plans, perks))
    }

    private fun ContributionPlanDto.toContributionPlan(): SupporterContributionPlan? {
        val months = if (interval == ContributionInterval.YEAR) 12L else 1L
        // YEAR gives 1200 and any other interval 100, so every amount must be a positive multiple
        // of that: a yearly 2400 passes and shows as 200 per month, while 2500 is rejected.
        val monthMinor = 100L * months
        if (currency.isBlank()) return null
        if (!isValidMultiple(monthMinor, minAmountMinor) || !isValidMultiple(monthMinor, maxAmountMinor)) return null
        // Equal bounds reject the plan, because the minimum must be strictly below the maximum.
        if (minAmountMinor >= maxAmountMinor) return null
        val uniquePresets = presetAmountsMinor.distinct().sorted()
        // Presets are counted after duplicates are removed, so 500, 500, 1000 counts as two.
        if (uniquePresets.size !in 2..4) return null
        if (uniquePresets.any { amount ->
                !isValidMultiple(monthMinor, amount) || amount < minAmountMinor || amount > maxAmountMinor
            }) return null
        // A recommendation outside the presets becomes null instead of rejecting the plan.
        val recommended = recommendedAmountMinor?.takeIf { it in uniquePresets }
        return SupporterContributionPlan(
            interval = interval,
            currency = currency.uppercase(),
            // Amounts are presented as monthly equivalents; yearly amounts are divided by twelve.
            minPerMonthMinor = minAmountMinor / months,
            maxPerMonthMinor = maxAmountMinor / months,
            presetsPerMonthMinor = uniquePresets.map { it / months },
            recommendedPerMonthMinor = recommended?.let { it / months },
        )
    }

    private fun isValidMultiple(monthMinor: Long, amountMinor: Long): Boolean {
        return amountMinor > 0L && amountMinor % monthMinor == 0L
    }
}
