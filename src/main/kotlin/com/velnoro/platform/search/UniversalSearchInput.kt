package com.velnoro.platform.search

import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.p3.platform.matchcache.TrackMetadata
import com.velnoro.platform.search.permalink.ResolvedMusicPermalink

/** Input for a search across the wanted platforms. */
data class UniversalSearchInput(
    val metadata: TrackMetadata,
    val rawQuery: String,
    val wantedPlatforms: Set<SourceType>,
    val resolvedIdentity: ResolvedMusicPermalink?,
)
