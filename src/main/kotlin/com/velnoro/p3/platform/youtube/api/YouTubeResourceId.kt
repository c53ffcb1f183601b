/*
 * Decodes a resource reference whose kind and videoId fields have no defaults.
 */
package com.velnoro.p3.platform.youtube.api

import kotlinx.serialization.Serializable

@Serializable
data class YouTubeResourceId(
    val kind: String,
    val videoId: String,
)
