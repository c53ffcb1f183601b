/*
 * Models one Discogs list entry for kotlinx.serialization, mapping snake_case JSON keys to
 * camelCase properties.
 */
package com.velnoro.p3.platform.discogs.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and type are required; absent keys decode as null.
 */
@Serializable
data class DiscogsListItem(
    val id: Long,
    val type: String,
    val comment: String? = null,
    val uri: String? = null,
    @SerialName("resource_url")
    val resourceUrl: String? = null,
    @SerialName("display_title")
    val displayTitle: String? = null,
    @SerialName("image_url")
    val imageUrl: String? = null,
)
