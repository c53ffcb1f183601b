package com.velnoro.p3.api.auth

import kotlinx.serialization.Serializable

/**
 * Magic link login request.
 *
 * Only [email] is required; [pollId] and [redirectUri] default to null and
 * [allowMembershipPending] defaults to false.
 */
@Serializable
data class MagicLinkRequest(
    val email: String,
    val pollId: String? = null,
    val redirectUri: String? = null,
    val allowMembershipPending: Boolean = false,
    val name: String? = null,
    val rememberMe: Boolean = false,
)
