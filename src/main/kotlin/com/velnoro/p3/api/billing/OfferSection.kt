/*
 * Serializable offer section where only type is required and the other fields default to null.
 */
package com.velnoro.p3.api.billing

import kotlinx.serialization.Serializable

@Serializable
data class OfferSection(
    val type: String,
    val title: String? = null,
    val body: String? = null,
    val items: List<OfferItem>? = null
)
