/*
 * Serializable request body whose only field is the refresh token.
 */
package com.velnoro.platform.tangle

import kotlinx.serialization.Serializable

@Serializable
internal data class RefreshTokenBody(val refreshToken: String)
