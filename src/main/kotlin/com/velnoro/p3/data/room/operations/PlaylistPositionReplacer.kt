/*
 * Declares one suspending operation that receives playlist position rows for a key made of source
 * type, source id and tag id.
 */
package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.entities.SourceTrackPlaylistPositionEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity

interface PlaylistPositionReplacer {
    suspend fun replaceAllForPlaylist(
        tagSource: SourceTypeEntity,
        sourceId: Long,
        tagIdAtSource: String,
        newPositions: List<SourceTrackPlaylistPositionEntity>,
    )
}
