/*
 * Serializable request body carrying the email address to resend a confirmation to.
 */
package com.velnoro.p3.api.auth

import kotlinx.serialization.Serializable

@Serializable
data class ResendConfirmationRequest(
    val email: String
)
