package com.velnoro.p3.api.keychain

import kotlinx.serialization.Serializable

/** One cookie of the roamed browser sign-in; [sameSite] is the enum name. */
@Serializable
data class RoamedSessionCookieDto(
    val host: String,
    val name: String,
    val value: String,
    val domain: String,
    val path: String = "/",
    val secure: Boolean = false,
    val httpOnly: Boolean = false,
    val expiresEpochSeconds: Long? = null,
    val sameSite: String? = null,
)
