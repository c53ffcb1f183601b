/*
 * Serializable request body carrying only the email address for a password reset.
 */
package com.velnoro.p3.api.auth

import kotlinx.serialization.Serializable

@Serializable
data class ForgotPasswordRequest(
  val email: String
)
