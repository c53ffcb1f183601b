/*
 * Reads a source track's comments and turns null, empty or whitespace-only text into null.
 */
package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.entities.SourceTrackEntity

class ToUnmergedCommentsNotBlank : (SourceTrackEntity) -> String? {
    override operator fun invoke(fanOutEntity: SourceTrackEntity): String? = fanOutEntity.comments?.takeIf { it.isNotBlank() }
}
