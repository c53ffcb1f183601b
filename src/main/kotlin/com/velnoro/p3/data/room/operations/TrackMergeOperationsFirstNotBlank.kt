/*
 * Wraps a string selector so that a null, empty or whitespace-only result becomes null and any
 * other string passes through.
 */
package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.entities.SourceTrackEntity

class TrackMergeOperationsFirstNotBlank(private val selector: (SourceTrackEntity) -> String?) : (SourceTrackEntity) -> String? {
    override operator fun invoke(entity: SourceTrackEntity): String? = selector(entity)?.takeIf { it.isNotBlank() }
}
