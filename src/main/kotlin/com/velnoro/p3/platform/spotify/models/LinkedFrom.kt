/*
 * Serializable reference carrying external URLs, href, id, type and uri; every field is required.
 */
package com.velnoro.p3.platform.spotify.models

import kotlinx.serialization.Serializable

@Serializable
data class LinkedFrom(
    val external_urls: ExternalUrls,
    val href: String,
    val id: String,
    val type: String,
    val uri: String,
)
