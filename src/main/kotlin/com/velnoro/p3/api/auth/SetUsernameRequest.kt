/*
 * Serializable request body carrying the username a caller asks to set.
 */
package com.velnoro.p3.api.auth

import kotlinx.serialization.Serializable

@Serializable
data class SetUsernameRequest(
    val username: String
)
