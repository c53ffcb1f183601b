/*
 * Serializable wrapper for one required billing portal URL string.
 */
package com.velnoro.p3.api.billing

import kotlinx.serialization.Serializable

@Serializable
data class BillingPortalResponse(
    val url: String,
)
