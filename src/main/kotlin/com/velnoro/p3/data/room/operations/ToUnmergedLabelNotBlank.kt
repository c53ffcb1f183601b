/*
 * Reads a source track's label, giving null for null, empty or whitespace-only text.
 */
package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.entities.SourceTrackEntity

class ToUnmergedLabelNotBlank : (SourceTrackEntity) -> String? {
    override operator fun invoke(fanOutEntity: SourceTrackEntity): String? = fanOutEntity.label?.takeIf { it.isNotBlank() }
}
