package com.velnoro.p3.api.billing

import kotlinx.serialization.Serializable

/**
 * Request to check an access code.
 */
@Serializable
data class AccessCodeCheckRequest(
    val code: String,
)
