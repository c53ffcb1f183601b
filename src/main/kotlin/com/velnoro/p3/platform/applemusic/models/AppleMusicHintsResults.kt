/*
 * Carries an optional list of term strings; a missing key yields null, not an empty list.
 */
package com.velnoro.p3.platform.applemusic.models

import kotlinx.serialization.Serializable

@Serializable
data class AppleMusicHintsResults(
    val terms: List<String>? = null,
)
