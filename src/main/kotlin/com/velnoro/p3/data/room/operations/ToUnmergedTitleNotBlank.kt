/*
 * Reads a source track's title, turning null, empty or whitespace-only titles into null.
 */
package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.entities.SourceTrackEntity

class ToUnmergedTitleNotBlank : (SourceTrackEntity) -> String? {
    override operator fun invoke(fanOutEntity: SourceTrackEntity): String? = fanOutEntity.title?.takeIf { it.isNotBlank() }
}
