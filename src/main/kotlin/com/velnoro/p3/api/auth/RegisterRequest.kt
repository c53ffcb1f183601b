/*
 * Serializable email-and-password registration body; decoded input may omit grantToken (null) and
 * allowMembershipPending (false).
 */
package com.velnoro.p3.api.auth

import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequest(
    val email: String,
    val password: String,
    val grantToken: String? = null,
    val allowMembershipPending: Boolean = false,
)
