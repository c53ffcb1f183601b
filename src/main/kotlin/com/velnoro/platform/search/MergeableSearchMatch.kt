/*
 * Pairs a search match with the source type and source track id identifying it.
 */
package com.velnoro.platform.search

import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.music.platform.SearchMatch

internal data class MergeableSearchMatch(
    val sourceType: SourceType,
    val sourceTrackId: String,
    val match: SearchMatch
)
