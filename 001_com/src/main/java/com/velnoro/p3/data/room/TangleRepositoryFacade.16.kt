package com.velnoro.p3.data.room

import arrow.core.Either
import com.velnoro.djlibrary.domain.core.ImageItem
import com.velnoro.djlibrary.domain.core.LibraryFolder
import com.velnoro.djlibrary.domain.core.Marker
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourcedTrack
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.djlibrary.domain.core.TrackSource
import com.velnoro.domain.sync.collection.DuplicateMerger
import com.velnoro.data.sync.CollectionMutationRecorder
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import kotlin.time.Clock

/**
 * Repository writes go through here so that each successful write can also be captured for
 * collection sync; the returned Either is always the write's own result.
 */
class TangleRepositoryFacade(
    private val sourceTrackDao: SourceTrackDao,
    private val collectionMutationRecorder: CollectionMutationRecorder,
) : TrackRepository, DuplicateMerger {

    override suspend fun attachPlatformInstancesToTrack(
        trackId: Long,
        sources: List<TrackSource>,
        cover: ImageItem?,
    ): Either<Marker, Unit> =
        trackWriteOps.attachPlatformInstancesToTrack(trackId, sources, cover)
            .also { result ->
                // Capture the track graph only after a successful write and when the recorder allows it.
                if (result.isRight() && collectionMutationRecorder.shouldRecord()) {
                    // Epoch milliseconds taken at capture time, not at write time.
                    collectionSyncCaptureOps.recordTrackGraph(
                        trackId = trackId,
                        remoteTimestamp = Clock.System.now().toEpochMilliseconds(),
                    )
                }
            }

    override suspend fun bulkSaveFromSource(
        source: Source,
        tracks: List<SourcedTrack>,
        tags: List<Tag>,
    ): Either<Marker, Unit> =
        bulkSaveOps.bulkSaveFromSource(source, tracks, tags)
            .also { result ->
                if (!result.isRight() || !collectionMutationRecorder.shouldRecord()) return@also
                // Each track is found again by its root source to get its stored parent track id;
                // tracks with no stored row are skipped. SourceTypeEntity.valueOf throws if the
                // source type name has no matching entry.
                tracks.forEach { track ->
                    sourceTrackDao.getBySourceAndIdAtSource(
                        source = SourceTypeEntity.valueOf(track.rootSource.source.type.name),
                        sourceId = track.rootSource.source.id,
                        idAtSource = track.rootSource.idAtSource,
                    )?.let { trackEntity ->
                        collectionSyncCaptureOps.recordTrackGraph(
                            trackId = trackEntity.parentTrackId,
                            remoteTimestamp = Clock.System.now().toEpochMilliseconds(),
                        )
                    }
                }
                // Tags are captured after tracks, once per list entry, duplicates included.
                tags.forEach { tag ->
                    collectionSyncCaptureOps.recordTag(tag)
                }
            }

    suspend fun upsertLibraryFolders(
        source: Source,
        folders: List<LibraryFolder>,
    ) {
        // Nothing is recorded for sync here, unlike the track writes.
        libraryFolderOps.upsertLibraryFolders(source, folders)
    }

}
