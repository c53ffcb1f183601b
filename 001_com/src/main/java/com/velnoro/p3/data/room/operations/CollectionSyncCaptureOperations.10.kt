package com.velnoro.p3.data.room.operations

import com.velnoro.app.domain.sync.TagSnapshot
import com.velnoro.p3.data.room.daos.SnapshotDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.TagDao
import com.velnoro.p3.data.room.entities.TagEntity
import com.velnoro.p3.logging.Logger2
import kotlinx.serialization.json.Json

class CollectionSyncCaptureOperations internal constructor(
    private val snapshotDao: SnapshotDao,
    private val tagDao: TagDao,
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val json: Json,
) {
    /**
     * Walks every tag of the collection backup page by page and collapses each over-amplified
     * (source track, status, playlist item) group of position rows back to the snapshot's item count.
     * Device-local tags are skipped.
     */
    suspend fun collapseAmplifiedPlaylistRows() = capturing {
        var offset = 0
        while (true) {
            val tags = tagDao.getPagedForCollectionBackup(500, offset)
            if (tags.isEmpty()) break
            // The offset advances by the rows actually returned, and only an empty page ends the
            // loop.
            offset += tags.size
            tags.forEach { collapseAmplifiedPlaylistRows(it) }
        }
    }

    private suspend fun collapseAmplifiedPlaylistRows(tag: TagEntity) {
        if (tagIsDeviceLocal(tag.tagSource, tag.sourceId, tag.tagIdAtSource)) return
        val positions = sourceTrackPlaylistPositionDao
            .getByPlaylist(tag.tagSource, tag.sourceId, tag.tagIdAtSource)
        if (positions.size < 2) return
        val snapshot = snapshotDao.get(tag.sourceId, tag.tagIdAtSource) ?: return
        // An undecodable payload leaves this tag untouched instead of aborting the whole walk.
        val items = runCatching {
            json.decodeFromString(TagSnapshot.serializer(), snapshot.payload)
        }.getOrNull()?.items ?: return
        // Only items with a platform id are counted, so the same idAtSource listed three times
        // allows three rows.
        val itemCounts = items.filter { it.hasPlatformId }.groupingBy { it.idAtSource }.eachCount()

        var collapsed = 0
        positions.groupBy { Triple(it.sourceTrackId, it.status, it.playlistItemIdAtSource) }
            .forEach group@{ (key, group) ->
                if (group.size < 2) return@group
                val track = sourceTrackById(key.first) ?: return@group
                // Rows up to the snapshot's item count are kept; the rest of the group is removed.
                val keep = if (track.sourceType == tag.tagSource && track.sourceId == tag.sourceId) {
                    // maxOf keeps at least one row even when the snapshot lists no matching item.
                    // Example: five rows with a snapshot count of 2 keep the two lowest positions
                    // and delete three.
                    maxOf(1, itemCounts[track.idAtSource] ?: 0)
                } else {
                    // Tracks from another source or source id keep exactly one row.
                    1
                }
                group.sortedBy { it.position }.drop(keep).forEach { row ->
                    sourceTrackPlaylistPositionDao.deleteEntryByPosition(
                        row.sourceTrackId, tag.tagSource, tag.sourceId, tag.tagIdAtSource, row.position
                    )
                    collapsed++
                }
            }
        if (collapsed > 0) {
            Logger2.instance.info("CollectionSyncCapture") {
                "Collapsed $collapsed amplified position row(s) in ${tag.tagSource.name}:${tag.sourceId}:${tag.tagIdAtSource}"
            }
            // Tombstoning runs only after at least one row was deleted.
            tombstoneVanishedPlaylistPositions(tag.tagSource, tag.sourceId, tag.tagIdAtSource)
        }
    }

    private companion object
}
