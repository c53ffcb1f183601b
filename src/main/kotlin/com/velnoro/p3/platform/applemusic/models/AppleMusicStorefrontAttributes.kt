/*
 * Holds storefront attributes as a kotlinx-serializable data class whose fields are all nullable.
 */
package com.velnoro.p3.platform.applemusic.models

import kotlinx.serialization.Serializable

/**
 * Each field defaults to null, so decoding still succeeds when that attribute is absent.
 */
@Serializable
data class AppleMusicStorefrontAttributes(
    val name: String? = null,
    val defaultLanguageTag: String? = null,
    val explicitContentPolicy: String? = null,
    val supportedLanguageTags: List<String>? = null
)
