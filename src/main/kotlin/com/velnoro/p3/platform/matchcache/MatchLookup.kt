/*
 * Serializable record tying a source track, by type and id, to a CachedMatch list and an optional
 * tangleId that defaults to null.
 */
package com.velnoro.p3.platform.matchcache

import com.velnoro.djlibrary.domain.core.SourceType
import kotlinx.serialization.Serializable

@Serializable
data class MatchLookup(
    val sourceType: SourceType,
    val sourceTrackId: String,
    val tangleId: String? = null,
    val matches: List<CachedMatch>,
)
