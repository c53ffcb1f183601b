/*
 * Serializable pair of optional note texts; each is null when absent.
 */
package com.velnoro.p3.platform.applemusic.models

import kotlinx.serialization.Serializable

@Serializable
data class AppleMusicEditorialNotes(
    val standard: String? = null,
    val short: String? = null,
) {
    companion object
}
