package com.velnoro.p3.api.billing

import kotlinx.serialization.Serializable

/**
 * Request body for obtaining an auth token.
 *
 * @property code The access code to exchange.
 */
@Serializable
data class AuthTokenRequest(
    val code: String,
)
