package com.velnoro.p3.data.room.operations

import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.p3.data.local.dao.EntityMetadataDao
import com.velnoro.p3.data.local.model.MetadataEntityType
import com.velnoro.p3.data.room.toDbKey
import com.velnoro.p3.data.room.components.SourceChangeNotifier
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.daos.TagDao
import com.velnoro.p3.data.room.entities.CrossRefStatus
import com.velnoro.p3.data.room.entities.SourceTrackTagEntity
import com.velnoro.p3.data.room.mappers.toEntity

class TrackTagOperations internal constructor(
    private val sourceTrackTagDao: SourceTrackTagDao,
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val sourceTrackDao: SourceTrackDao,
    private val tagDao: TagDao,
    private val metadataDao: EntityMetadataDao,
    private val sourceChangeNotifier: SourceChangeNotifier,
) {
    private suspend fun notifyListChanged(tag: Tag) {
        sourceChangeNotifier.notifyListChange(tag.source.source.id, tag.source.id)
    }

    suspend fun ensureTagPersisted(tag: Tag) {
        tagDao.insertTag(tag.toEntity())
        val key = tag.toDbKey()
        // These updates run whether or not the insert added a row, so the stored parent folder and
        // order flag follow the given tag.
        tagDao.updateParentFolderId(
            key.tagSource, key.sourceId, key.tagIdAtSource, tag.parentFolderIdAtSource,
        )
        tagDao.updateHasOrder(
            key.tagSource, key.sourceId, key.tagIdAtSource, tag.capabilities.hasOrder,
        )
        for (metadata in tag.source.metadata.toEntity(MetadataEntityType.Tag, tag.source.id, tag.source.source)) {
            metadataDao.insert(metadata)
        }
    }

    suspend fun tagSourceTrack(
        sourceTrackId: Long,
        tag: Tag,
        restorePlaylistPositions: Boolean = true,
        recordUsage: Boolean = true,
    ) {
        val key = tag.toDbKey()
        val existing = sourceTrackTagDao.getBySourceTrackId(
            sourceTrackId,
        ).firstOrNull {
            // All three key parts must match, because a tag id is only meaningful within its
            // source type and source.
            it.tagSource == key.tagSource &&
                it.sourceId == key.sourceId &&
                it.tagIdAtSource == key.tagIdAtSource
        }
        // An existing ACTIVE or PENDING_ADDITION link is left as is, so repeated tagging never
        // inserts a second row for the same track and tag.
        if (existing != null) {
            if (existing.status == CrossRefStatus.PENDING_REMOVAL) {
                sourceTrackTagDao.updateStatus(
                    sourceTrackId, key.tagSource, key.sourceId, key.tagIdAtSource,
                    CrossRefStatus.ACTIVE,
                )
                if (restorePlaylistPositions) {
                    // If the track row is missing, this return leaves tagSourceTrack entirely, so
                    // usage is not recorded for this call either.
                    val track = sourceTrackDao.getById(sourceTrackId) ?: return
                    // Positions are restored by the parent track, not by this source track.
                    sourceTrackPlaylistPositionDao.restoreAllForParentTrack(
                        track.parentTrackId, key.tagSource, key.sourceId, key.tagIdAtSource,
                    )
                }
            }
        } else {
            // A non-Tangle tag put on a known track from another source starts as
            // PENDING_ADDITION; every other assignment is immediately ACTIVE.
            val track = sourceTrackDao.getById(sourceTrackId)
            // A track that cannot be found counts as same-source, so the link starts ACTIVE.
            val isCrossSource = key.tagSource != SourceType.Tangle.toEntity() &&
                track != null &&
                (track.sourceType != key.tagSource || track.sourceId != key.sourceId)
            val initialStatus = if (isCrossSource) CrossRefStatus.PENDING_ADDITION
            else CrossRefStatus.ACTIVE
            sourceTrackTagDao.insert(
                SourceTrackTagEntity(
                    sourceTrackId,
                    key.tagSource,
                    key.sourceId,
                    key.tagIdAtSource,
                    initialStatus,
                ),
            )
        }
        // One use is counted per call, even when the link was already active.
        if (recordUsage) {
            recordTagUsage(key.tagSource, key.sourceId, key.tagIdAtSource, uses = 1)
        }
    }

}
