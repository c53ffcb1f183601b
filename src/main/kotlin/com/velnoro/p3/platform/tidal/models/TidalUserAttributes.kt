package com.velnoro.p3.platform.tidal.models

import kotlinx.serialization.Serializable

/**
 * Attributes of the `users/me` resource; every field defaults to null.
 */
@Serializable
data class TidalUserAttributes(
    val username: String? = null,
    val firstName: String? = null,
    val lastName: String? = null,
    val country: String? = null,
)
