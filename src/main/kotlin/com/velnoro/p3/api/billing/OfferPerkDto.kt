/*
 * Serializable perk record with id, status and title; body becomes null when omitted.
 */
package com.velnoro.p3.api.billing

import kotlinx.serialization.Serializable

@Serializable
data class OfferPerkDto(
    val id: String,
    val status: String,
    val title: String,
    val body: String? = null,
)
