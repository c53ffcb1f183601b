package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.daos.SnapshotDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.entities.SourceTrackPlaylistPositionEntity
import com.velnoro.p3.data.room.entities.SourceTrackTagEntity
import com.velnoro.p3.data.room.entities.TagEntity
import com.velnoro.p3.data.room.mappers.toEntity
import com.velnoro.p3.data.room.toDbKey
import com.velnoro.djlibrary.domain.core.Tag

// Records tag replacements, snapshots, tag entities and their memberships for collection sync.
class CollectionSyncCaptureOperations(
    private val snapshotDao: SnapshotDao,
    private val sourceTrackTagDao: SourceTrackTagDao,
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
) {
    // Records the old tag and its previous links as deleted, then the new tag and its current links.
    suspend fun recordTagReplacement(old: Tag, new: Tag, previousMemberships: List<SourceTrackTagEntity>, previousPositions: List<SourceTrackPlaylistPositionEntity>) { capturing {
        recordTag(old.toEntity(), deleted = true)
        previousMemberships.forEach { recordMembership(it, deleted = true) }
        previousPositions.forEach { recordPlaylistPosition(it, deleted = true) }

        val oldKey = old.toDbKey()
        // Only an existing snapshot of the old tag is marked deleted. If none is stored, no
        // snapshot entry is recorded, and the new tag's snapshot is not recorded here.
        val oldSnapshot = snapshotDao.get(oldKey.sourceId, oldKey.tagIdAtSource)
        if (oldSnapshot != null) {
            recordSnapshot(oldSnapshot, deleted = true)
        }

        recordTag(new, deleted = false)
        val newKey = new.toDbKey()
        // The new tag's links are read from the DAOs under the new key. The old tag's links come
        // from the caller and are not re-read.
        val newMemberships = sourceTrackTagDao.getByTag(newKey.tagSource, newKey.sourceId, newKey.tagIdAtSource)
        newMemberships.forEach { recordMembership(it, deleted = false) }
        val newPositions = sourceTrackPlaylistPositionDao.getByPlaylist(newKey.tagSource, newKey.sourceId, newKey.tagIdAtSource)
        newPositions.forEach { recordPlaylistPosition(it, deleted = false) }
    } }

    suspend fun recordSnapshotForCollectionSync(sourceId: Long, tagIdAtSource: String, deleted: Boolean = false) { capturing {
        // If no snapshot is stored for this key, nothing is recorded and the call returns
        // normally, even when deleted is true.
        val snapshot = snapshotDao.get(sourceId, tagIdAtSource) ?: return@capturing
        recordSnapshot(snapshot, deleted)
    } }

    suspend fun recordTagEntity(entity: TagEntity, deleted: Boolean = false, leftLinkGroupUuid: String? = null) { capturing {
        recordTag(entity, deleted, leftLinkGroupUuid)
    } }

}
