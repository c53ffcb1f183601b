/*
 * Serializable user record; username has no default, so decoding fails without it.
 */
package com.velnoro.music.platform.opensubsonic

import kotlinx.serialization.Serializable

@Serializable
data class FunkwhaleUser(
    val username: String,
)
