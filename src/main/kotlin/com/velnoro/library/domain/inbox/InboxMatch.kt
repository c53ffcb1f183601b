/*
 * Classifies one track reference against the library as Yours, Unsure or New; the sealed interface
 * lets a when-expression cover all three exhaustively.
 */
package com.velnoro.library.domain.inbox

import com.velnoro.djlibrary.domain.core.ImageItem
import com.velnoro.djlibrary.domain.core.Source

sealed interface InboxMatch {
    val ref: String
    val title: String

    /**
     * Sources and cover have defaults, so a match needs only ref, title, trackId and where.
     */
    data class Yours(
        override val ref: String,
        override val title: String,
        val trackId: Long,
        val where: List<String>,
        val sources: List<Source> = emptyList(),
        val cover: ImageItem? = null,
    ) : InboxMatch

    /** Arrival vs the library, side by side. */
    data class Unsure(
        override val ref: String,
        override val title: String,
        val trackId: Long,
        val compare: InboxCompare,
    ) : InboxMatch

    /**
     * New carries no trackId, only the shared ref and title.
     */
    data class New(override val ref: String, override val title: String) : InboxMatch
}
