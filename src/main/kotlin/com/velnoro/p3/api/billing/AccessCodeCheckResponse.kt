package com.velnoro.p3.api.billing

import kotlinx.serialization.Serializable

/**
 * Result of an access code check.
 */
@Serializable
data class AccessCodeCheckResponse(
    val valid: Boolean,
    /** Grant token to pass to the redeem request. */
    val grantToken: String? = null,
    /** Display text for the user. */
    val copy: String? = null,
)
