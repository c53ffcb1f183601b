/*
 * Serializable storefront record; only id is required.
 */
package com.velnoro.p3.platform.applemusic.models

import kotlinx.serialization.Serializable

/**
 * Absent optional keys decode to null via their defaults.
 */
@Serializable
data class AppleMusicStorefront(
    val id: String,
    val name: String? = null,
    val defaultLanguageTag: String? = null,
    val explicitContentPolicy: String? = null
)
