/*
 * Serializable offer record with required id and title; body becomes null when omitted.
 */
package com.velnoro.p3.api.billing

import kotlinx.serialization.Serializable

@Serializable
data class OfferItem(
    val id: String,
    val title: String,
    val body: String? = null,
)
