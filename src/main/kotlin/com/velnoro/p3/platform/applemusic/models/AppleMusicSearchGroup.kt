/*
 * Serializable holder pairing an AppleMusicResource list with optional href and next strings.
 */
package com.velnoro.p3.platform.applemusic.models

import kotlinx.serialization.Serializable

/**
 * Defaults let JSON omit any key, decoding to an empty list or null.
 */
@Serializable
data class AppleMusicSearchGroup(
    val data: List<AppleMusicResource> = emptyList(),
    val href: String? = null,
    val next: String? = null
)
