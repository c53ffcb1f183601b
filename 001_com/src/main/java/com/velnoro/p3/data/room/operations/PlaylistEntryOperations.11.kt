package com.velnoro.p3.data.room.operations

import com.velnoro.p3.api.sync.SyncKeys
import com.velnoro.p3.data.room.TagDbKey
import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.daos.SyncMetaDao
import com.velnoro.p3.data.room.entities.SourceTrackPlaylistPositionEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.mappers.toEntity
import com.velnoro.djlibrary.domain.core.Source
import io.github.oshai.kotlinlogging.KotlinLogging

class PlaylistEntryOperations(
    internal val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val sourceTrackTagDao: SourceTrackTagDao,
    private val sourceTrackDao: SourceTrackDao,
    private val tangleSourceTrackEnsurer: TangleSourceTrackEnsurer,
    private val syncMetaDao: SyncMetaDao? = null,
    private val sourceInstanceDao: SourceInstanceDao? = null,
) {
    /**
     * Checks if the playlist membership for this entry is tombstoned.
     * Returns false when a DAO is missing, a lookup fails or a key part is blank.
     *
     * Lookup path:
     * 1. sourceTrackDao.getById(position.sourceTrackId) → SourceTrackEntity (has sourceId + idAtSource)
     * 2. sourceInstanceDao.getById(track.sourceId) → playlist's SourceInstance (has syncKey)
     * 3. sourceInstanceDao.getById(key.sourceId) → tag's SourceInstance (has syncKey)
     * 4. Build tag_membership key from trackKey and tagKey
     * 5. syncMetaDao.find("tag_membership", compositeKey) → tombstone check
     */
    private suspend fun isMembershipTombstoned(
        position: SourceTrackPlaylistPositionEntity,
        key: TagDbKey,
    ): Boolean {
        val metaDao = syncMetaDao ?: return false
        val instDao = sourceInstanceDao ?: return false

        val playlistTrack = sourceTrackDao.getById(position.sourceTrackId) ?: return false
        val playlistInstance = instDao.getById(playlistTrack.sourceId) ?: return false
        // The tag's instance comes from key.sourceId and can differ from the playlist track's
        // instance.
        val tagInstance = instDao.getById(key.sourceId) ?: return false

        // A blank syncKey or idAtSource would build a malformed key, so such entries count as not
        // tombstoned.
        if (playlistInstance.syncKey.isBlank() || tagInstance.syncKey.isBlank()) return false
        if (playlistTrack.idAtSource.isBlank()) return false

        val trackKey = SyncKeys.buildSourceTrackKey(playlistInstance.syncKey, playlistTrack.idAtSource)
        val tagKey = SyncKeys.buildTagKey(key.tagSource.name, tagInstance.syncKey, key.tagIdAtSource)
        val compositeKey = SyncKeys.buildTagMembershipKey(trackKey, tagKey)
        val meta = metaDao.find("tag_membership", compositeKey)
        // A missing sync-meta row means live. Only an explicit deleted flag counts as tombstoned.
        return meta?.deleted == true
    }

    suspend fun pendingRemovalIdsForTag(source: Source, tagIdAtSource: String): List<String> =
        sourceTrackPlaylistPositionDao.pendingRemovalIdsForTag(source.type.toEntity(), source.id, tagIdAtSource)

    /**
     * Deletes the pending-removal tag and playlist-position rows of the given source.
     */
    suspend fun deletePendingRemovalRowsForSource(source: Source) {
        val sourceEntity = source.type.toEntity()
        sourceTrackTagDao.deletePendingRemovalRowsForSource(sourceEntity, source.id)
        sourceTrackPlaylistPositionDao.deletePendingRemovalRowsForSource(sourceEntity, source.id)
        logger.debug { "Cleaned up PENDING_REMOVAL rows for source ${source.type.name}:${source.id}" }
    }

    private suspend fun resolveSourceTrackId(trackId: Long, trackIdAtSource: String, key: TagDbKey): Long? {
        // For Tangle tags the Tangle source track is ensured first, even when the link search
        // below ends up picking another row.
        if (key.tagSource == SourceTypeEntity.Tangle) {
            val st = tangleSourceTrackEnsurer.ensureTangleSourceTrack(trackId)
            // An empty trackIdAtSource, or one equal to the numeric trackId, means the Tangle row
            // itself; its id may be null.
            if (trackIdAtSource.isEmpty() || trackIdAtSource == trackId.toString()) {
                return st?.id
            }
        }
        // Prefer a link matching idAtSource, else any link of the tag's source.
        val allLinks = sourceTrackDao.getByParentTrackId(trackId)
        // First pass needs the same source type and id plus a matching idAtSource, where an empty
        // trackIdAtSource matches any link.
        val stt = allLinks.firstOrNull {
            it.sourceType == key.tagSource && it.sourceId == key.sourceId &&
                (trackIdAtSource.isEmpty() || it.idAtSource == trackIdAtSource)
        } ?: allLinks.firstOrNull {
            it.sourceType == key.tagSource && it.sourceId == key.sourceId
        }
        return stt?.id
    }

    companion object {
        val logger = KotlinLogging.logger {}
    }
}
