/*
 * Removes one source instance and every local row tied to it, flagging each matching sync record
 * as deleted so the removal can later be synced. deleteSource finds the instance by sync key, then
 * walks its source tracks, tags, visibility overrides, snapshots, library folders, default tags
 * and album links. For most of these it rebuilds the row's sync key through SyncKeys and passes it
 * to markSyncMetaDirty before deleting the rows. Parent tracks left without any source track are
 * removed after that, and the instance row goes last, so lookups of it by id still succeed
 * throughout.
 */
package com.velnoro.data.sync

import com.velnoro.p3.api.sync.SyncKeys
import com.velnoro.p3.data.room.daos.AlbumDao
import com.velnoro.p3.data.room.daos.AlbumSourceDao
import com.velnoro.p3.data.room.daos.LibraryFolderDao
import com.velnoro.p3.data.room.daos.SnapshotDao
import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.daos.SourceInstanceDefaultTagDao
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.daos.SyncMetaDao
import com.velnoro.p3.data.room.daos.TagDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.daos.VisibilityOverrideDao

class SourceInstanceCleaner(
    private val syncMetaDao: SyncMetaDao,
    private val sourceInstanceDao: SourceInstanceDao,
    private val sourceTrackDao: SourceTrackDao,
    private val sourceTrackTagDao: SourceTrackTagDao,
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val tagDao: TagDao,
    private val snapshotDao: SnapshotDao,
    private val libraryFolderDao: LibraryFolderDao,
    private val sourceInstanceDefaultTagDao: SourceInstanceDefaultTagDao,
    private val albumSourceDao: AlbumSourceDao,
    private val albumDao: AlbumDao,
    private val trackDao: TrackDao,
    private val visibilityOverrideDao: VisibilityOverrideDao,
) {

    /**
     * Returns at once when no instance has this sync key, so a second call with the same key finds
     * nothing and does nothing.
     */
    suspend fun deleteSource(syncKey: String) {
        val sourceEntity = sourceInstanceDao.getBySyncKey(syncKey) ?: return
        val sourceId = sourceEntity.id
        val sourceType = sourceEntity.type
        val sourceKey = sourceEntity.syncKey

        // Collected before any source track is deleted, because those deletes remove the only link
        // to the parents; distinct makes each shared parent get checked once below.
        val parentTrackIds = sourceTrackDao.getParentTrackIdsBySourceId(sourceId).distinct()
        val sourceTracks = sourceTrackDao.getBySourceId(sourceId)

        // For each track, its memberships and positions are flagged first, then its child rows are
        // deleted by sourceTrack.id, and the source track row is deleted last.
        sourceTracks.forEach { sourceTrack ->
            val sourceTrackKey = SyncKeys.buildSourceTrackKey(sourceKey, sourceTrack.idAtSource)

            sourceTrackTagDao.getBySourceTrackId(sourceTrack.id).forEach { membership ->
                val tagSource = sourceInstanceDao.getById(membership.sourceId) ?: return@forEach
                markSyncMetaDirty(
                    tableName = "tag_membership",
                    syncKey = SyncKeys.buildTagMembershipKey(
                        sourceTrackKey = sourceTrackKey,
                        tagKey = SyncKeys.buildTagKey(
                            tagSource = membership.tagSource.name,
                            instanceSyncKey = tagSource.syncKey,
                            tagIdAtSource = membership.tagIdAtSource,
                        ),
                    ),
                )
            }

            // The position is part of the key, so a track placed twice in one playlist, say at 3
            // and 8, yields two separate records to flag.
            sourceTrackPlaylistPositionDao.getBySourceTrackId(sourceTrack.id).forEach { position ->
                val tagSource = sourceInstanceDao.getById(position.sourceId) ?: return@forEach
                markSyncMetaDirty(
                    tableName = "playlist_position",
                    syncKey = SyncKeys.buildPlaylistPositionKey(
                        sourceTrackKey = sourceTrackKey,
                        tagKey = SyncKeys.buildTagKey(
                            tagSource = position.tagSource.name,
                            instanceSyncKey = tagSource.syncKey,
                            tagIdAtSource = position.tagIdAtSource,
                        ),
                        position = position.position.toLong(),
                    ),
                )
            }

            markSyncMetaDirty(
                tableName = "source_track",
                syncKey = sourceTrackKey,
            )

            sourceTrackTagDao.deleteBySourceTrackId(sourceTrack.id)
            sourceTrackPlaylistPositionDao.deleteBySourceTrackId(sourceTrack.id)
            sourceTrackDao.deleteById(sourceTrack.id)
        }

        // These tags belong to this instance, so sourceKey serves as the instance part of each tag
        // key.
        tagDao.getAllTagsForSourceAndInstance(sourceType, sourceId).forEach { tag ->
            val tagKey = SyncKeys.buildTagKey(
                tagSource = tag.tagSource.name,
                instanceSyncKey = sourceKey,
                tagIdAtSource = tag.tagIdAtSource,
            )
            markSyncMetaDirty(
                tableName = "tag",
                syncKey = tagKey,
            )
            // The snapshot record uses the same tag key shape, but its tag source comes from the
            // instance type rather than the tag's own tagSource.
            markSyncMetaDirty(
                tableName = "snapshot",
                syncKey = SyncKeys.buildTagKey(
                    tagSource = sourceType.name,
                    instanceSyncKey = sourceKey,
                    tagIdAtSource = tag.tagIdAtSource,
                ),
            )
            tagDao.deleteTag(tag.tagSource, tag.sourceId, tag.tagIdAtSource)
        }

        visibilityOverrideDao.getAllForSource(sourceType, sourceId).forEach { override ->
            markSyncMetaDirty(
                tableName = "visibility_override",
                syncKey = SyncKeys.buildVisibilityOverrideKey(
                    entityKind = override.entityKind.name,
                    sourceType = override.sourceType.name,
                    instanceSyncKey = sourceKey,
                    entityIdAtSource = override.entityIdAtSource,
                ),
            )
        }
        // Overrides are flagged one by one above, then removed in one bulk delete.
        visibilityOverrideDao.deleteAllForSource(sourceType, sourceId)

        // Snapshot rows get no flagging in this loop; the only snapshot records flagged are the
        // per-tag ones above.
        snapshotDao.getAllIdsForSource(sourceId).forEach { snapshotId ->
            snapshotDao.delete(sourceId, snapshotId)
        }

        libraryFolderDao.getForSource(sourceType, sourceId).forEach { folder ->
            markSyncMetaDirty(
                tableName = "library_folder",
                syncKey = SyncKeys.buildFolderKey(
                    sourceType = sourceType.name,
                    instanceSyncKey = sourceKey,
                    folderIdAtSource = folder.folderIdAtSource,
                ),
            )
        }
        libraryFolderDao.deleteAllForSource(sourceType, sourceId)

        sourceInstanceDefaultTagDao.getDefaultTagIdsForSourceInstance(sourceId).forEach { defaultTag ->
            val tagSource = sourceInstanceDao.getById(defaultTag.tagSourceId) ?: return@forEach
            markSyncMetaDirty(
                tableName = "source_default_tag",
                syncKey = SyncKeys.buildSourceDefaultTagKey(
                    instanceSyncKey = sourceKey,
                    tagKey = SyncKeys.buildTagKey(
                        tagSource = defaultTag.tagSource.name,
                        instanceSyncKey = tagSource.syncKey,
                        tagIdAtSource = defaultTag.tagIdAtSource,
                    ),
                ),
            )
        }
        sourceInstanceDefaultTagDao.deleteAllForSourceInstance(sourceId)

        albumSourceDao.getBySourceId(sourceId).forEach { albumSource ->
            val albumSyncId = albumDao.getAlbumById(albumSource.albumId)?.syncId ?: return@forEach
            markSyncMetaDirty(
                tableName = "album_source",
                syncKey = SyncKeys.buildAlbumSourceKey(
                    albumSyncId = albumSyncId,
                    sourceType = albumSource.albumSource.name,
                    albumIdAtSource = albumSource.albumIdAtSource,
                ),
            )
        }
        albumSourceDao.deleteAllForSourceInstance(sourceId)

        parentTrackIds.forEach { parentTrackId ->
            if (sourceTrackDao.getByParentTrackId(parentTrackId).isEmpty()) {
                val parentTrackSyncId = trackDao.getTrackById(parentTrackId)?.syncId
                if (parentTrackSyncId != null) {
                    markSyncMetaDirty(
                        tableName = "track",
                        syncKey = parentTrackSyncId,
                    )
                }
                // The track row is deleted even without a syncId; in that case only the flagging
                // is skipped.
                trackDao.deleteTrackById(parentTrackId.toInt())
            }
        }

        // Flagged and deleted last, after every row that refers to sourceId has been cleared.
        markSyncMetaDirty(
            tableName = "source_instance",
            syncKey = sourceKey,
        )
        sourceInstanceDao.deleteById(sourceId)
    }

    /**
     * Only flags an existing sync record as deleted and never creates one. An entity that was never
     * synced leaves no trace.
     */
    private suspend fun markSyncMetaDirty(
        tableName: String,
        syncKey: String,
    ) {
        val existing = syncMetaDao.find(tableName, syncKey) ?: return
        // Only the deleted flag changes on the copied record; calling again for the same key just
        // writes deleted as true once more.
        syncMetaDao.upsert(existing.copy(deleted = true))
    }
}
