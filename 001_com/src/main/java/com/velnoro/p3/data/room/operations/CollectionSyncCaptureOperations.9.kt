package com.velnoro.p3.data.room.operations

import com.velnoro.djlibrary.domain.core.LibraryFolder
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.data.sync.CollectionMutationRecorder
import com.velnoro.p3.data.room.entities.LibraryFolderEntity
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceTrackPlaylistPositionEntity
import com.velnoro.p3.data.room.entities.SourceTrackTagEntity
import com.velnoro.p3.data.room.mappers.toEntity
import kotlin.time.Clock

/**
 * Every public method runs its work inside capturing and records rows through the recorder.
 */
class CollectionSyncCaptureOperations internal constructor(
    private val recorder: CollectionMutationRecorder,
) {

    /** Record a folder upsert (deleted=false) or tombstone (deleted=true). */
    suspend fun recordLibraryFolder(
        source: Source,
        folder: LibraryFolder,
        deleted: Boolean = false,
    ) = capturing {
        // Returns without recording when no instance row exists for this source.
        val inst = instanceById(source.id) ?: return@capturing
        // Both timestamps are set to the time of this call, so a non-deleted folder recorded here
        // gets that time as its mutation time.
        val folderEntity = LibraryFolderEntity(
            sourceType = source.type.toEntity(),
            sourceId = source.id,
            folderIdAtSource = folder.idAtSource,
            name = folder.name,
            parentFolderIdAtSource = folder.parentFolderIdAtSource,
            position = folder.position,
            kind = folder.kind.name,
            status = folder.status.name,
            createdAt = Clock.System.now(),
            updatedAt = Clock.System.now(),
        )
        recordLibraryFolderEntity(folderEntity, deleted)
    }

    /** Record a folder directly from its entity row. */
    suspend fun recordLibraryFolderEntity(
        entity: LibraryFolderEntity,
        deleted: Boolean = false,
    ) = capturing {
        val inst = instanceById(entity.sourceId) ?: return@capturing
        val instanceKey = syncKeyFor(inst)
        // Nothing is recorded while the instance key counts as pending, because the folder's row
        // key and payload both carry that key.
        if (isPendingSourceInstanceKey(instanceKey)) return@capturing
        // Record the owning source instance before the folder itself.
        recordSourceInstance(inst)
        // A null key means no row can be addressed, so nothing is recorded.
        val rowKey = buildLibraryFolderKey(
            sourceType = entity.sourceType.name,
            instanceSyncKey = instanceKey,
            folderIdAtSource = entity.folderIdAtSource,
        ) ?: return@capturing
        val payload = libraryFolderEntityMutation(entity, instanceKey)
        // For a tombstone the mutation time is the current time; otherwise it is the entity's
        // updatedAt in epoch milliseconds.
        recorder.recordMutation(
            rowType = "library_folder",
            rowKey = rowKey,
            mutation = payload,
            deleted = deleted,
            clientMutatedAt = if (deleted) nowMs() else entity.updatedAt.toEpochMilliseconds(),
        )
    }

    /**
     * Record the membership rows of [tag] for [trackIds].
     */
    suspend fun recordTagMemberships(
        trackIds: List<Long>,
        tag: Tag,
        deleted: Boolean = false,
    ) = capturing(
        recordTagMembershipsBlock(
            tag = tag,
            trackIds = trackIds,
            operations = this,
            deleted = deleted,
        ),
    )

    /**
     * Both lists hold the rows as they were before the removal.
     */
    suspend fun recordTagMembershipChangesAfterRemoval(
        previousMemberships: List<SourceTrackTagEntity>,
        previousPositions: List<SourceTrackPlaylistPositionEntity>,
    ) = capturing(
        recordTagMembershipChangesAfterRemovalBlock(
            previousMemberships = previousMemberships,
            previousPositions = previousPositions,
            operations = this,
        ),
    )

    /** Record a playlist tag. */
    suspend fun recordPlaylist(tag: Tag) = capturing(recordPlaylistBlock(tag, this))

    /**
     * Record a change of the playlist positions of [tag], given the
     * positions before the change.
     */
    suspend fun recordPlaylistPositionsChange(
        tag: Tag,
        previousPositions: List<SourceTrackPlaylistPositionEntity>,
    ) = capturing(
        recordPlaylistPositionsChangeBlock(
            tag = tag,
            previousPositions = previousPositions,
            operations = this,
        ),
    )

}
