package com.velnoro.p3.data.room.operations

import com.velnoro.p3.api.sync.SyncKeys
import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.data.sync.CollectionMutationRecorder

class CollectionSyncCaptureOperations internal constructor(
    private val sourceInstanceDao: SourceInstanceDao,
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val recorder: CollectionMutationRecorder,
) {
    private companion object

    /**
     * Returns null when the key can't be parsed, names an unknown source type or instance, or
     * points at a device-local or missing tag. An empty set means the tag exists but has no
     * portable positions.
     */
    private suspend fun presentPlaylistPositions(tagKey: String): Set<Pair<String, Long>>? {
        val parts = runCatching { SyncKeys.instance.parseTagKey(tagKey) }.getOrNull() ?: return null
        val tagSource = runCatching { SourceTypeEntity.valueOf(parts.tagSource) }.getOrNull() ?: return null
        val source = sourceInstanceDao.getBySyncKey(parts.instanceSyncKey) ?: return null
        if (tagIsDeviceLocal(tagSource, source.id, parts.tagIdAtSource)) return null
        tagByKey(tagSource, source.id, parts.tagIdAtSource) ?: return null
        return presentPlaylistPositions(tagSource, source.id, parts.tagIdAtSource)
    }

    private suspend fun presentPlaylistPositions(
        tagSource: SourceTypeEntity,
        sourceId: Long,
        tagIdAtSource: String,
    ): Set<Pair<String, Long>> = HashSet<Pair<String, Long>>().apply {
        // Positions whose source track, parent track or portable key can't be resolved are
        // skipped. The set collapses duplicate key and position pairs.
        sourceTrackPlaylistPositionDao.getAnyStatusByPlaylist(tagSource, sourceId, tagIdAtSource).forEach { position ->
            val sourceTrack = sourceTrackById(position.sourceTrackId) ?: return@forEach
            val track = trackById(sourceTrack.parentTrackId) ?: return@forEach
            val trackKey = portableSourceTrackKey(sourceTrack, track) ?: return@forEach
            add(trackKey to position.position)
        }
    }

    private suspend fun tombstonePlaylistPositionKey(key: String) {
        recorder.recordMutation(
            "playlist_position",
            key,
            {
                // The tombstone is stamped with the current wall-clock time in milliseconds.
                PlaylistPositionBlock(key, AbsentValueBlock(true, AbsentReason.TOMBSTONE), System.currentTimeMillis())
            },
            true,
        )
    }
}
