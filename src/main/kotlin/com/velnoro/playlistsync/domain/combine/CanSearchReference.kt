/*
 * Asks the track finder whether it has a source of the given type.
 */
package com.velnoro.playlistsync.domain.combine

import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.platform.search.PlatformTrackFinder

class CanSearchReference(
    private val searcher: PlatformTrackFinder,
) {
    fun canSearch(type: SourceType): Boolean = searcher.hasSourceOfType(type)
}
