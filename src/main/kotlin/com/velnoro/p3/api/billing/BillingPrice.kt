/*
 * Serializable price record: an amount in minor units, with its currency, display text and
 * interval.
 */
package com.velnoro.p3.api.billing

import kotlinx.serialization.Serializable

@Serializable
data class BillingPrice(
    val amountMinor: Long,
    val currency: String,
    val display: String,
    val interval: String,
)
