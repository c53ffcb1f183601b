/*
 * Pulls usable values out of Apple Music models: a next-page link, a sized artwork URL and a
 * catalog id, treating blank strings as absent.
 */
@file:JvmName("AppleMusicUtils")

package com.velnoro.p3.platform.applemusic.models

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * The top-level next is used first, and links.next is read only when that yields no URL.
 */
fun findNextUrl(document: AppleMusicListDocument): String? {
    return document.next.extractUrl()
        ?: document.links?.next.extractUrl()
}

// A link is either a plain string or an object holding it under "href" or "url".
fun JsonElement?.extractUrl(): String? = when (this) {
    is JsonPrimitive -> contentOrNull?.takeIf { it.isNotBlank() }
    is JsonObject -> (this["href"] ?: this["url"])?.extractUrl()
    else -> null
}

/**
 * Width and height both take size, so "{w}x{h}" with size 300 becomes "300x300".
 */
fun artworkUrl(attributes: AppleMusicArtworkAttributes, size: Int = 600): String? {
    return attributes.url
        ?.takeIf { it.isNotBlank() }
        ?.replace("{w}", size.toString())
        ?.replace("{h}", size.toString())
}

/**
 * A missing or blank catalogId falls back to resource.id.
 */
fun resolveCatalogId(resource: AppleMusicResource, params: AppleMusicPlayParams?): String {
    return params?.catalogId?.takeIf { it.isNotBlank() } ?: resource.id
}
