/*
 * Serializable sync record for one image; only the key and type are required.
 */
package com.velnoro.data.sync

import kotlinx.serialization.Serializable

@Serializable
data class ImageSyncPayload(
    val imageKey: String,
    val imageType: String,
    val url: String? = null,
    val localCacheHint: String? = null,
    val mirrorKey: String? = null,
)
