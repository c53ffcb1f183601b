/*
 * Serializable wrapper around a single required reason string.
 */
package com.velnoro.p3.platform.spotify.models

import kotlinx.serialization.Serializable

@Serializable
data class Restrictions(
    val reason: String,
)
