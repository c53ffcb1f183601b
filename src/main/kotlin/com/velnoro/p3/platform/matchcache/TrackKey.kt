/*
 * Identifies a track globally by source type and string ID, or locally by numeric ID.
 */
package com.velnoro.p3.platform.matchcache

import com.velnoro.djlibrary.domain.core.SourceType

sealed interface TrackKey {
    data class Global(
        val sourceType: SourceType,
        val sourceTrackId: String,
    ) : TrackKey

    data class Local(
        val sourceTrackId: Long,
        val sourceType: SourceType,
    ) : TrackKey
}
