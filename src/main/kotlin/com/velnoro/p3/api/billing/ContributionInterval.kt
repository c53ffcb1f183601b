package com.velnoro.p3.api.billing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Billing interval of a contribution plan. */
@Serializable
enum class ContributionInterval {
    @SerialName("month") MONTH,
    @SerialName("year") YEAR,
}
