/*
 * Reads a source track's keyNote and maps null, empty or whitespace-only values to null.
 */
package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.entities.SourceTrackEntity

class ToUnmergedKeyNoteNotBlank : (SourceTrackEntity) -> String? {
    override operator fun invoke(fanOutEntity: SourceTrackEntity): String? = fanOutEntity.keyNote?.takeIf { it.isNotBlank() }
}
