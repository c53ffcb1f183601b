package com.velnoro.data.sync

import com.velnoro.p3.data.filtering.SavedFilterDao
import com.velnoro.p3.data.room.daos.AlbumDao
import com.velnoro.p3.data.room.daos.AlbumSourceDao
import com.velnoro.p3.data.room.daos.ArtistDao
import com.velnoro.p3.data.room.daos.GenreDao
import com.velnoro.p3.data.room.daos.ImageDao
import com.velnoro.p3.data.room.daos.LinkGroupDao
import com.velnoro.p3.data.room.daos.SnapshotDao
import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.daos.SyncMetaDao
import com.velnoro.p3.data.room.daos.TrackArtistDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.daos.TrackGenreDao
import com.velnoro.p3.data.room.entities.CrossRefStatus
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceTrackPlaylistPositionEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.TagEntity
import com.velnoro.app.domain.sync.TagSnapshot
import kotlinx.serialization.json.Json

class EntityStore(
    private val trackDao: TrackDao,
    private val sourceInstanceDao: SourceInstanceDao,
    private val snapshotDao: SnapshotDao,
    private val sourceTrackDao: SourceTrackDao,
    private val sourceTrackTagDao: SourceTrackTagDao,
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val linkGroupDao: LinkGroupDao,
    private val albumDao: AlbumDao,
    private val albumSourceDao: AlbumSourceDao,
    private val artistDao: ArtistDao,
    private val trackArtistDao: TrackArtistDao,
    private val genreDao: GenreDao,
    private val trackGenreDao: TrackGenreDao,
    private val imageDao: ImageDao,
    private val savedFilterDao: SavedFilterDao,
    private val syncMetaDao: SyncMetaDao,
    private val json: Json,
) {

    private class SyncCaches {
        val sourceInstances = HashMap<String, SourceInstanceEntity>()
        /** Key: (type, sourceId, idAtSource) → TagEntity */
        val tags = HashMap<Triple<SourceTypeEntity, Long, String>, TagEntity>()
        val stringCache = HashMap<String, String>()
    }

    private companion object

    /**
     * Rebuilds the track positions of a playlist from its stored snapshot, matching
     * snapshot items to tracks via idAtSource and reusing the status of existing positions.
     */
    private suspend fun syncPlaylist(key: PlaylistRestoreKey) {
        // 1. Validate Playlist Parent
        val playlistTag = findTag(key.tagSource, key.sourceId, key.tagIdAtSource) ?: return
        // Positions are only rebuilt for tags typed "Playlist", compared without case.
        if (!playlistTag.type.equals("Playlist", ignoreCase = true)) return

        val snapshotEntity = snapshotDao.get(key.sourceId, key.tagIdAtSource) ?: return
        // A payload that fails to decode leaves the stored positions untouched, the same as a
        // missing snapshot.
        val snapshot = runCatching {
            json.decodeFromString(TagSnapshot.serializer(), snapshotEntity.payload)
        }.getOrNull() ?: return

        val currentPositions = sourceTrackPlaylistPositionDao.getByPlaylist(key.tagSource, key.sourceId, key.tagIdAtSource)

        // Safety Latch: Don't wipe if snapshot is empty
        if (snapshot.items.isEmpty() && currentPositions.isNotEmpty()) return

        // 2. Bridge IDs: Resolve positions to Tracks
        val resolvedCurrent = currentPositions.mapNotNull { pos ->
            sourceTrackDao.getById(pos.sourceTrackId)?.let { track -> pos to track }
        }

        // Only tracks of this source with a non-blank idAtSource can be found again from snapshot
        // items, so only they feed the reuse queues.
        val currentInSource = resolvedCurrent.filter {
            it.second.sourceType == key.tagSource &&
                    it.second.sourceId == key.sourceId &&
                    it.second.idAtSource.isNotBlank()
        }

        // 3. Queue Management for Uniqueness
        // Positions whose track is not a valid track of this source are carried over unchanged
        val tracksToDelete = resolvedCurrent
            .filterNot { it.second.sourceType == key.tagSource && it.second.sourceId == key.sourceId && it.second.idAtSource.isNotBlank() }
            .map { it.first }

        // Queues are keyed by sourceTrackId and ordered by PositionComparator, so a fallback match
        // takes the first remaining position in that order.
        val queueMap = currentInSource
            .groupBy { it.first.sourceTrackId }
            .mapValues { (_, pairs) ->
                pairs.map { it.first }.sortedWith(PositionComparator()).toMutableList()
            }

        val entities = mutableListOf<SourceTrackPlaylistPositionEntity>()

        snapshot.items.forEach { itemMetadata ->
            if (itemMetadata.idAtSource.isBlank() || itemMetadata.idAtSource.startsWith("~")) return@forEach

            // Items whose track is not stored for this source are dropped, and their old positions
            // are not carried over.
            val sourceTrack = sourceTrackDao.getBySourceAndIdAtSource(
                key.tagSource,
                key.sourceId,
                itemMetadata.idAtSource
            ) ?: return@forEach

            // Each snapshot item removes one entry from its track's queue, so a track listed twice
            // takes two different existing positions; items beyond the queue's length get ACTIVE.
            val queue = queueMap[sourceTrack.id] ?: mutableListOf()

            // Prefer the existing position with the same playlist item id, else take the first one
            val match = if (itemMetadata.playlistItemIdAtSource?.isNotBlank() == true) {
                val index = queue.indexOfFirst { it.playlistItemIdAtSource == itemMetadata.playlistItemIdAtSource }
                // With no position carrying the same playlist item id, this falls back to the
                // queue head, so the status still carries over.
                if (index >= 0) queue.removeAt(index) else queue.removeFirstOrNull()
            } else {
                queue.removeFirstOrNull()
            }

            entities.add(
                SourceTrackPlaylistPositionEntity(
                    sourceTrackId = sourceTrack.id,
                    playlistSourceType = key.tagSource,
                    playlistSourceId = key.sourceId,
                    playlistTagIdAtSource = key.tagIdAtSource,
                    position = itemMetadata.position,
                    addedAt = itemMetadata.addedAt,
                    playlistItemIdAtSource = itemMetadata.playlistItemIdAtSource,
                    status = match?.status ?: CrossRefStatus.ACTIVE
                )
            )
        }

        // Positions whose track is outside this source or has a blank idAtSource are inserted
        // again after the wipe, so only this source's positions are rebuilt.
        val toInsert = entities + tracksToDelete

        // 4. Final Persistence
        sourceTrackPlaylistPositionDao.deleteAllForPlaylist(key.tagSource, key.sourceId, key.tagIdAtSource)
        // When nothing was built and nothing is carried over, the playlist is left with no
        // positions.
        if (toInsert.isNotEmpty()) {
            sourceTrackPlaylistPositionDao.insertAll(toInsert)
        }
    }
}
