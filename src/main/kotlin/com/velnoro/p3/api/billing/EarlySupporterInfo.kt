package com.velnoro.p3.api.billing

import kotlinx.serialization.Serializable

/**
 * EarlySupporterInfo — slot counter for the Early Supporter tier: how many slots are
 * left out of the limit, with an optional blurb.
 */
@Serializable
data class EarlySupporterInfo(
    val remaining: Int,
    val limit: Int,
    val blurb: String? = null,
)
