package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.entities.CrossRefStatus
import com.velnoro.p3.data.room.toDbKey
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.app.domain.sync.SnapshotItem
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

// Looks up playlist entries for a tag: their count, their order as a flow, their positions as snapshot items,
// and whether stored positions match a given list.
class PlaylistEntryOperations(
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val sourceTrackTagDao: SourceTrackTagDao,
) {

    /**
     * Gets the count of playlist entries for a playlist tag, or 0 if the lookup fails.
     */
    suspend fun getPlaylistEntryCount(tag: Tag): Int {
        return try {
            val dbKey = tag.toDbKey()
            sourceTrackPlaylistPositionDao.countByPlaylist(
                tagSource = dbKey.tagSource,
                sourceId = dbKey.sourceId,
                tagId = dbKey.tagIdAtSource
            )
        } catch (e: Exception) {
            // Rethrow cancellation so a cancelled coroutine stops instead of reporting a count of
            // 0.
            if (e is CancellationException) throw e
            logger.error(TAG, e) { "Failed to get playlist entry count: ${e.message}" }
            0
        }
    }

    /**
     * Emits the source track IDs of the playlist's entries in order.
     */
    fun observePlaylistOrder(tag: Tag): Flow<List<Long>> {
        val dbKey = tag.toDbKey()
        return sourceTrackPlaylistPositionDao.observePlaylistEntriesWithTrack(
            tagSource = dbKey.tagSource,
            tagSourceId = dbKey.sourceId,
            tagIdAtSource = dbKey.tagIdAtSource
        ).map { rows ->
            rows.map { row ->
                row.sourceTrackId
            }
        }.distinctUntilChanged()
    }

    /**
     * Reads the playlist's entries as snapshot items; entries whose track comes from another source
     * get an empty ID.
     */
    suspend fun getPlaylistPositionsForTag(tag: Tag): List<SnapshotItem> {
        val dbKey = tag.toDbKey()
        return sourceTrackPlaylistPositionDao.getPlaylistEntriesWithTrack(
            tagSource = dbKey.tagSource,
            tagSourceId = dbKey.sourceId,
            tagIdAtSource = dbKey.tagIdAtSource
        ).map { row ->
            val effectiveId =
                if (row.trackSourceType == dbKey.tagSource && row.trackSourceId == dbKey.sourceId) {
                    row.idAtSource
                } else {
                    ""
                }
            SnapshotItem(
                idAtSource = effectiveId,
                sourceTrackId = row.sourceTrackId,
                parentTrackId = row.parentTrackId,
                position = row.position,
                addedAt = row.addedAt,
                playlistItemIdAtSource = row.playlistItemIdAtSource
            )
        }
    }

    /**
     * Verifies both the ordered snapshot items and the reverse track-membership relation for a playlist.
     */
    suspend fun playlistPositionsMatch(tag: Tag, items: List<SnapshotItem>): Boolean {
        val dbKey = tag.toDbKey()
        val activePositions = sourceTrackPlaylistPositionDao.getByPlaylist(
            tagSource = dbKey.tagSource,
            tagSourceId = dbKey.sourceId,
            tagIdAtSource = dbKey.tagIdAtSource
        )
        // Cheap size check before the joined rows are loaded.
        if (activePositions.size != items.size) {
            return false
        }

        // Any non-ACTIVE position row is a mismatch, even when the counts agree.
        if (activePositions.any { it.status != CrossRefStatus.ACTIVE }) {
            return false
        }

        val currentPositions = getPlaylistPositionsForTag(tag)
        // This is a second read through the track join, so its size can differ from the first.
        if (currentPositions.size != items.size) {
            return false
        }

        // Sizes are equal here, so zip drops nothing and pairs items by list order; position
        // itself is not compared. addedAt is compared to the millisecond, and two nulls count as
        // equal.
        val positionsMatch = currentPositions.zip(items).all { (current, expected) ->
            current.effectiveId == expected.effectiveId &&
                current.addedAt?.toEpochMilliseconds() == expected.addedAt?.toEpochMilliseconds() &&
                current.playlistItemIdAtSource == expected.playlistItemIdAtSource
        }
        if (!positionsMatch) {
            return false
        }

        val activeTracks = sourceTrackTagDao.getByTag(
            tagSource = dbKey.tagSource,
            tagSourceId = dbKey.sourceId,
            tagIdAtSource = dbKey.tagIdAtSource
        )
        val activeTrackIds = activeTracks
            .filter { it.status == CrossRefStatus.ACTIVE }
            .mapTo(HashSet()) { it.sourceTrackId }
        val expectedTrackIds = activePositions.mapTo(HashSet()) { it.sourceTrackId }

        // Every tag cross-ref must be ACTIVE, and its track IDs must equal the position track IDs
        // as sets, so a track listed twice in the playlist counts once.
        return activeTracks.all { it.status == CrossRefStatus.ACTIVE } &&
            activeTrackIds == expectedTrackIds
    }

    companion object {
        private const val TAG = "PlaylistEntryOperations"

        val logger = Res.logger
    }
}
