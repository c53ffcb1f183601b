/*
 * Maps a source type to its filter: Bandcamp gets its own provider, and every other source keeps
 * its matches unchanged.
 */
package com.velnoro.platform.search

import com.velnoro.djlibrary.domain.core.SourceType

internal object SearchFilterFactory {
  fun filterFor(sourceType: SourceType): SearchFilter = when (sourceType) {
    SourceType.Bandcamp -> BandcampFilterProvider
    else -> IDENTITY_FILTER
  }

  private val IDENTITY_FILTER = SearchFilter { matches, _ -> matches }
}
