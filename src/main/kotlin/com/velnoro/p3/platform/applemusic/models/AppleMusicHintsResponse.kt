/*
 * Serializable wrapper whose optional results object decodes to null when the key is absent.
 */
package com.velnoro.p3.platform.applemusic.models

import kotlinx.serialization.Serializable

@Serializable
data class AppleMusicHintsResponse(
    val results: AppleMusicHintsResults? = null,
)
