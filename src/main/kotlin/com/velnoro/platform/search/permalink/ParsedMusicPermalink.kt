/*
 * Holds one parsed store permalink: source, kind, canonical URL, optional id, storefront and album
 * track number.
 */
package com.velnoro.platform.search.permalink

import com.velnoro.djlibrary.domain.core.SourceType

data class ParsedMusicPermalink(
    val sourceType: SourceType,
    val kind: MusicPermalinkKind,
    val canonicalUrl: String,
    val idAtSource: String?,
    val storefront: String? = null,
    val albumTrackNumber: Int? = null,
)
