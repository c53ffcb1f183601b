/*
 * Groups merge track identifiers under one string key, with a merge strength.
 */
package com.velnoro.platform.search

import com.velnoro.p3.platform.matchcache.MergeTrackIdentifier

internal data class AutoMergeCandidate(
    val key: String,
    val tracks: List<MergeTrackIdentifier>,
    val strength: AutoMergeStrength,
)
