package com.velnoro.p3.data.room

import arrow.core.Either
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.daos.TagDao
import com.velnoro.p3.data.room.mappers.toEntity
import com.velnoro.data.sync.CollectionMutationRecorder
import com.velnoro.djlibrary.domain.core.Marker
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.domain.sync.collection.DuplicateMerger

class TangleRepositoryFacade(
    private val tagDao: TagDao,
    private val sourceTrackTagDao: SourceTrackTagDao,
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val collectionMutationRecorder: CollectionMutationRecorder,
) : TrackRepository, DuplicateMerger {
    override suspend fun permanentlyDeleteTag(idAtSource: String, source: Source): Either<Marker, Unit> {
        // The tag's rows are read before deletion so the removal can be recorded afterwards.
        val capture = collectionMutationRecorder.shouldCapture()
        // When capture is off, none of these reads run. A tag that isn't found leaves every
        // capture null, so nothing is recorded for it.
        val deletedTag = if (capture) tagDao.getTag(source.type.toEntity(), source.id, idAtSource) else null
        val deletedDirectTags = if (capture && deletedTag != null) {
            sourceTrackTagDao.getByTag(deletedTag.tagSource, deletedTag.sourceId, deletedTag.tagIdAtSource)
        } else null
        val deletedPlaylistPositions = if (capture && deletedTag != null) {
            sourceTrackPlaylistPositionDao.getByPlaylist(deletedTag.tagSource, deletedTag.sourceId, deletedTag.tagIdAtSource)
        } else null
        // The snapshot lookup uses only the source id and tag id, not the tag source.
        val deletedSnapshot = if (capture && deletedTag != null) snapshotDao.get(deletedTag.sourceId, deletedTag.tagIdAtSource) else null
        val outcome = tagOps.permanentlyDeleteTag(idAtSource, source)
        // A failed delete returns its Left unchanged and records nothing, so the captured rows are
        // only used once the tag is really gone.
        if (capture && outcome is Either.Right && deletedTag != null) {
            collectionSyncCaptureOps.recordTagEntity(deletedTag, isDelete = true)
            collectionSyncCaptureOps.recordTagMembershipChangesAfterRemoval(
                deletedDirectTags.orEmpty(),
                deletedPlaylistPositions.orEmpty(),
            )
            deletedSnapshot?.let { collectionSyncCaptureOps.recordSnapshotEntity(it, isDelete = true) }
        }
        return outcome
    }
    /**
     * Dangling tracks are deleted first. If that step fails, its Left is returned and the tag
     * itself is not deleted.
     */
    override suspend fun permanentlyDeleteTagAndDanglingTracks(tag: Tag): Either<Marker, Unit> =
        when (val danglingResult = tagOps.deleteDanglingTracksForTag(tag)) {
            is Either.Left -> danglingResult
            is Either.Right -> permanentlyDeleteTag(tag.source.id, tag.source.source)
        }
    override suspend fun getTagsForTracks(trackIds: List<Long>): Either<String, List<Tag>> = tagOps.getTagsForTracks(trackIds)
    override suspend fun getCommonTagsForTracks(trackIds: List<Long>): Either<String, List<Tag>> = tagOps.getCommonTagsForTracks(trackIds)
    override suspend fun getAllTagsForSource(source: Source): Either<String, List<Tag>> = tagOps.getAllTagsForSource(source)
}
