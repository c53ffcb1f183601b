package com.velnoro.platform.auth

import kotlinx.serialization.Serializable

/**
 * Response to a Google sign-in init request: an `authUrl` (where to send the user) and an
 * opaque `state`.
 */
@Serializable
public data class GoogleInitResponse(
    val authUrl: String,
    val state: String,
)
