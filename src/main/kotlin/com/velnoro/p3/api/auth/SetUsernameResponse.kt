/*
 * Serializable response body returning the username that was set.
 */
package com.velnoro.p3.api.auth

import kotlinx.serialization.Serializable

@Serializable
data class SetUsernameResponse(
    val username: String
)
