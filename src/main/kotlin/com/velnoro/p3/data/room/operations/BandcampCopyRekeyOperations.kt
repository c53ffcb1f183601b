package com.velnoro.p3.data.room.operations

import com.velnoro.data.sync.CollectionMutationRecorder
import com.velnoro.p3.data.local.dao.EntityMetadataDao
import com.velnoro.p3.data.local.model.MetadataEntityType
import com.velnoro.p3.data.room.AppDatabase
import com.velnoro.p3.data.room.daos.AlbumSourceDao
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.daos.VisibilityOverrideDao
import com.velnoro.p3.data.room.entities.AlbumSourceEntity
import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.VisibilityOverrideEntity
import com.velnoro.p3.data.room.entities.VisibilityOverrideEntityKind
import com.velnoro.p3.data.room.useWriterConnection
import kotlin.jvm.internal.Ref

/**
 * Gives a Bandcamp "copy" source track (keyed by its permalink) its numeric track id. The
 * subtree keyed by the source track's id at source moves with it: its metadata rows and its
 * visibility override. When a row already stands under the numeric id (the "twin"), the copy's
 * tag memberships and playlist positions are folded into the twin and the copy is removed.
 * The album source of the track's album is re-keyed to the numeric album id when one is given.
 *
 * The changes are written in one transaction (see [upgradeBlock]) and captured for collection
 * sync after it commits.
 */
class BandcampCopyRekeyOperations(
    private val db: AppDatabase,
    private val sourceTrackDao: SourceTrackDao,
    private val sourceTrackTagDao: SourceTrackTagDao,
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val entityMetadataDao: EntityMetadataDao,
    private val visibilityOverrideDao: VisibilityOverrideDao,
    private val albumSourceDao: AlbumSourceDao,
    private val trackDao: TrackDao,
    private val collectionSync: CollectionSyncCaptureOperations,
    private val mutationRecorder: CollectionMutationRecorder,
) {
    enum class Outcome {
        /** The copy now stands under its numeric id (re-keyed, or folded into its twin). */
        Upgraded,

        /** The copy already carries that id. */
        Unchanged,

        /** No source track with that row id. */
        Missing,
    }

    /**
     * Re-keys source track row [sourceTrackRowId] to [trackId], and its album source to
     * [albumId] when that is set and non-zero.
     */
    suspend fun upgrade(sourceTrackRowId: Long, trackId: Long, albumId: Long?): Outcome {
        val copy = sourceTrackDao.getById(sourceTrackRowId) ?: return Outcome.Missing
        val newId = trackId.toString()
        if (copy.idAtSource == newId) return Outcome.Unchanged
        val twin = sourceTrackDao.getBySourceAndIdAtSource(SourceTypeEntity.Bandcamp, copy.sourceId, newId)
            ?.takeIf { it.id != copy.id }
        // Read before the write so the moved rows can be captured after the commit.
        val movedMemberships = if (twin != null) sourceTrackTagDao.getBySourceTrackId(copy.id) else emptyList()
        val movedPositions = if (twin != null) sourceTrackPlaylistPositionDao.getAnyStatusBySourceTrackId(copy.id) else emptyList()
        val copyOverride = if (twin != null) {
            visibilityOverrideDao.getOverride(
                VisibilityOverrideEntityKind.Track, SourceTypeEntity.Bandcamp, copy.sourceId, copy.idAtSource,
            )
        } else {
            null
        }

        val overrideAfter = Ref.ObjectRef<VisibilityOverrideEntity?>()
        val albumChange = Ref.ObjectRef<Pair<AlbumSourceEntity, AlbumSourceEntity>?>()
        val block = upgradeBlock(overrideAfter, twin, copy, newId, albumChange, albumId)
        db.useWriterConnection { transactor -> transactor.runWriteTransaction(block) }

        // The old key is gone: its source track is captured as removed, the row under the new key
        // as live.
        collectionSync.recordSourceTrackEntity(copy, deleted = true)
        collectionSync.recordSourceTrackEntity(twin ?: copy.copy(idAtSource = newId))
        for (membership in movedMemberships) {
            collectionSync.recordMembershipEntity(membership.copy(sourceTrackId = twin!!.id))
        }
        collectionSync.recordPlaylistPositionEntities(movedPositions.map { it.copy(sourceTrackId = twin!!.id) })
        overrideAfter.element?.let { moved ->
            collectionSync.recordVisibilityOverride(moved.copy(entityIdAtSource = copy.idAtSource), deleted = true)
            collectionSync.recordVisibilityOverride(moved)
        }
        if (overrideAfter.element == null) {
            copyOverride?.let { collectionSync.recordVisibilityOverride(it, deleted = true) }
        }
        albumChange.element?.let { (old, new) ->
            collectionSync.recordAlbumSource(old, deleted = true)
            collectionSync.recordAlbumSource(new)
        }
        return Outcome.Upgraded
    }

    /**
     * Moves [copy] and its metadata and visibility override to [newId]. Returns the override as
     * it stands under the new id, or null when the copy had none.
     */
    internal suspend fun rekeyInPlace(copy: SourceTrackEntity, newId: String): VisibilityOverrideEntity? {
        val metadata = entityMetadataDao.getMetadataForEntityAtSource(
            MetadataEntityType.Track, copy.idAtSource, SourceTypeEntity.Bandcamp, copy.sourceId,
        )
        entityMetadataDao.deleteMetadataForEntityAtSource(
            copy.idAtSource, MetadataEntityType.Track, SourceTypeEntity.Bandcamp, copy.sourceId,
        )
        entityMetadataDao.insertAll(metadata.map { it.copy(id = 0, entityId = newId) })
        sourceTrackDao.updateIdAtSource(copy.id, newId)
        return moveOverride(copy, newId, replaceExisting = true)
    }

    /**
     * Folds [copy] into [twin]: the copy's memberships and positions move to the twin (rows the
     * twin already has are kept), its override moves only when the twin has none, and the copy
     * and its metadata are deleted. Returns the override moved onto the twin, if any.
     */
    internal suspend fun foldInto(copy: SourceTrackEntity, twin: SourceTrackEntity): VisibilityOverrideEntity? {
        sourceTrackTagDao.getBySourceTrackId(copy.id).forEach { membership ->
            sourceTrackTagDao.insertIgnore(membership.copy(sourceTrackId = twin.id))
        }
        sourceTrackPlaylistPositionDao.getAnyStatusBySourceTrackId(copy.id).forEach { position ->
            sourceTrackPlaylistPositionDao.insertIgnore(position.copy(sourceTrackId = twin.id))
        }
        val moved = moveOverride(copy, twin.idAtSource, replaceExisting = false)
        entityMetadataDao.deleteMetadataForEntityAtSource(
            copy.idAtSource, MetadataEntityType.Track, SourceTypeEntity.Bandcamp, copy.sourceId,
        )
        sourceTrackDao.deleteById(copy.id)
        return moved
    }

    /**
     * Points the Bandcamp album source of [albumId] in source [sourceId] at [newAlbumIdAtSource].
     * Returns (old, new) rows, or null when there is no such album source or it already has that id.
     */
    internal suspend fun upgradeAlbumSource(
        albumId: Long?,
        sourceId: Long,
        newAlbumIdAtSource: String,
    ): Pair<AlbumSourceEntity, AlbumSourceEntity>? {
        val album = albumId ?: return null
        val old = albumSourceDao.getSourcesForAlbum(album)
            .firstOrNull { it.albumSource == SourceTypeEntity.Bandcamp && it.sourceId == sourceId }
            ?: return null
        if (old.albumIdAtSource == newAlbumIdAtSource) return null
        val new = old.copy(albumIdAtSource = newAlbumIdAtSource)
        albumSourceDao.delete(old.albumId, old.albumSource, old.albumIdAtSource, old.sourceId)
        albumSourceDao.insert(new)
        return old to new
    }

    private suspend fun moveOverride(
        copy: SourceTrackEntity,
        newId: String,
        replaceExisting: Boolean,
    ): VisibilityOverrideEntity? {
        val old = visibilityOverrideDao.getOverride(
            VisibilityOverrideEntityKind.Track, SourceTypeEntity.Bandcamp, copy.sourceId, copy.idAtSource,
        ) ?: return null
        visibilityOverrideDao.deleteOverride(
            VisibilityOverrideEntityKind.Track, SourceTypeEntity.Bandcamp, copy.sourceId, copy.idAtSource,
        )
        val existing = visibilityOverrideDao.getOverride(
            VisibilityOverrideEntityKind.Track, SourceTypeEntity.Bandcamp, copy.sourceId, newId,
        )
        if (existing != null && !replaceExisting) return null
        val moved = old.copy(entityIdAtSource = newId)
        visibilityOverrideDao.upsert(moved)
        return moved
    }
}
