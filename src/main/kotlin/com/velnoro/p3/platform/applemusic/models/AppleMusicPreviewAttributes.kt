/*
 * Serializable holder for an optional preview URL that defaults to null when absent.
 */
package com.velnoro.p3.platform.applemusic.models

import kotlinx.serialization.Serializable

@Serializable
data class AppleMusicPreviewAttributes(
    val url: String? = null
)
