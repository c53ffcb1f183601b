package com.velnoro.p3.api.billing

import kotlinx.serialization.Serializable

/**
 * Request to redeem an access code, identified by the grant token
 * returned from a successful check.
 */
@Serializable
data class AccessCodeRedeemRequest(
    val grantToken: String,
)
