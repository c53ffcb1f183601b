/*
 * Wraps the per-track match results of one entry and derives summaries from the Yours matches
 * only; each getter recomputes on every access.
 */
package com.velnoro.library.domain.inbox

import com.velnoro.djlibrary.domain.core.ImageItem
import com.velnoro.djlibrary.domain.core.Source

data class InboxEntryMatch(
    val tracks: List<InboxMatch>,
) {
    val yours: List<InboxMatch.Yours>
        get() = tracks.filterIsInstance<InboxMatch.Yours>()

    /**
     * An empty track list gives false here, because the isNotEmpty check guards all, which returns
     * true on empty.
     */
    val isAllYours: Boolean
        get() = tracks.isNotEmpty() && tracks.all { it is InboxMatch.Yours }

    val countNotYours: Int
        get() = tracks.count { it !is InboxMatch.Yours }

    /**
     * Duplicate locations across tracks are dropped, and the first occurrence keeps its order.
     */
    val allWhere: List<String>
        get() = yours.flatMap { it.where }.distinct()

    val allSources: List<Source>
        get() = yours.flatMap { it.sources }.distinct()

    /**
     * Cover of the first Yours match that has one, or null if none does.
     */
    val firstCover: ImageItem?
        get() = yours.firstNotNullOfOrNull { it.cover }
}
