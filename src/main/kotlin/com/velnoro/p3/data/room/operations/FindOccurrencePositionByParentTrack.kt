package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.TagDbKey
import com.velnoro.p3.data.room.entities.SourceTrackPlaylistPositionEntity

/**
 * Locate an occurrence entity identified by its anchor parent [beforeTrackId].
 *
 * Queries by the parent track id, its id at the source, the playlist key and the occurrence ordinal.
 * Returns null when no [beforeTrackId] is given.
 */
internal suspend fun findOccurrencePositionByParentTrack(
    beforeTrackId: Long?,
    operations: PlaylistEntryOperations,
    beforeTrackIdAtSource: String?,
    key: TagDbKey,
    beforeTrackIdOccurrence: Int,
): SourceTrackPlaylistPositionEntity? {
    // Without a parent track id there is no anchor to look up, so the database is not queried at
    // all.
    val requestedBeforeTrackId = beforeTrackId ?: return null
    // A null at-source id is passed to the query as an empty string, not as null.
    return operations.sourceTrackPlaylistPositionDao.getOccurrencePositionByParentTrack(
        requestedBeforeTrackId,
        beforeTrackIdAtSource.orEmpty(),
        key.tagSource,
        key.sourceId,
        key.tagIdAtSource,
        beforeTrackIdOccurrence,
    )
}
