/*
 * Bundles a platform search match with the source type, source and source-side id it belongs to;
 * equality compares all four fields.
 */
package com.velnoro.platform.search

import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.music.platform.SearchMatch

internal data class ResolvedMatch(
    val sourceType: SourceType,
    val source: Source,
    val idAtSource: String,
    val match: SearchMatch,
)
