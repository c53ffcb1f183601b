/*
 * Serializable login credentials; allowMembershipPending defaults to false when omitted during
 * decoding.
 */
package com.velnoro.p3.api.auth

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
  val email: String,
  val password: String,
  val allowMembershipPending: Boolean = false
)
