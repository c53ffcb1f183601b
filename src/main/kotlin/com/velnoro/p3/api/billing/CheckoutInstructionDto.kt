package com.velnoro.p3.api.billing

import kotlinx.serialization.Serializable

// Only `kind` is required; the other fields default to null.
@Serializable
data class CheckoutInstructionDto(
    val kind: CheckoutKind,
    val url: String? = null,
    val productRef: String? = null,
    val planId: String? = null,
    val offerId: String? = null,
    val transactionId: String? = null,
)
