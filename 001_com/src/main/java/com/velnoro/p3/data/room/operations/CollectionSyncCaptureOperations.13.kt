package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.entities.AlbumSourceEntity
import com.velnoro.p3.data.room.entities.LinkGroupEntity
import com.velnoro.p3.data.room.entities.TrackAlbumEntity
import com.velnoro.p3.data.room.entities.TrackArtistEntity
import com.velnoro.p3.data.room.entities.TrackGenreEntity
import com.velnoro.data.sync.CollectionMutationRecorder

/**
 * Each public method runs its recorder call inside capturing, and the entry points stamp it with
 * nowMs() taken at call time.
 */
class CollectionSyncCaptureOperations(
    private val recorder: CollectionMutationRecorder,
) {

    /**
     * Captures the tag a cross-ref points at, found through its source instance and the
     * tag's id at that source. Nothing is recorded when either lookup comes back empty.
     */
    private suspend fun recordTagForCrossRef(
        sourceId: Long,
        tagIdAtSource: String,
        deleted: Boolean,
    ) {
        val tag = instanceById(sourceId)?.let { instance ->
            tagByKey(instance.type, sourceId, tagIdAtSource)
        } ?: return
        recordTag(tag, deleted)
    }

    /**
     * Captures one link group by id.
     */
    suspend fun recordLinkGroup(id: Long, deleted: Boolean = false) = capturing {
        recorder.recordLinkGroupSnapshot(id, deleted, nowMs())
    }

    /** Captures an already-loaded (post-mutation) group row. */
    suspend fun recordLinkGroupAfterChange(group: LinkGroupEntity) = capturing {
        // A null snapshot from the recorder means nothing is recorded for this group.
        recorder.buildLinkGroupSnapshot(group)?.let { snapshot ->
            recorder.recordLinkGroup(snapshot)
        }
    }

    /**
     * Captures one album by id.
     */
    suspend fun recordAlbum(albumId: Long, deleted: Boolean = false) = capturing {
        recorder.recordAlbumSnapshot(albumId, deleted, nowMs())
    }

    suspend fun recordAlbumSource(entity: AlbumSourceEntity, deleted: Boolean = false) = capturing {
        val album = albumById(entity.albumId) ?: return@capturing
        val source = instanceById(entity.sourceId) ?: return@capturing
        val sourceKey = syncKeyFor(source)
        // Source instances whose key is still pending are not captured here.
        if (isPendingSourceInstanceKey(sourceKey)) return@capturing
        // Unless this is a removal, a tombstoned source instance is not recorded again.
        if (!deleted && isSourceInstanceTombstoned(sourceKey)) return@capturing
        // The source instance and the album are captured before the cross-ref. They stay captured
        // even if the key below comes back null.
        recordSourceInstance(source)
        // The album is recorded as present even when the cross-ref itself is being deleted.
        recordAlbum(entity.albumId)
        // A null key stops the cross-ref record only. Both earlier records have already been made.
        val key = buildAlbumSourceKey(
            albumSyncId = album.syncId,
            sourceType = entity.albumSource.name,
            albumIdAtSource = entity.albumIdAtSource,
        ) ?: return@capturing
        // The payload goes in as a block, stored under "album_source" and the key built from the
        // album's syncId.
        recorder.recordMutation(
            "album_source",
            key,
            { recorder.recordAlbumSourceMutation(album, entity, source) },
            deleted,
            nowMs(),
        )
    }

    suspend fun recordTrackAlbum(entity: TrackAlbumEntity, deleted: Boolean = false) = capturing {
        recorder.recordTrackAlbumSnapshot(entity, deleted, nowMs())
    }

    suspend fun recordArtist(name: String, deleted: Boolean = false) = capturing {
        recorder.recordArtistSnapshot(name, deleted, nowMs())
    }

    suspend fun recordTrackArtist(entity: TrackArtistEntity, deleted: Boolean = false) = capturing {
        recorder.recordTrackArtistSnapshot(entity, deleted, nowMs())
    }

    suspend fun recordGenre(name: String, deleted: Boolean = false) = capturing {
        recorder.recordGenreSnapshot(name, deleted, nowMs())
    }

    suspend fun recordTrackGenre(entity: TrackGenreEntity, deleted: Boolean = false) = capturing {
        recorder.recordTrackGenreSnapshot(entity, deleted, nowMs())
    }

    /**
     * Captures one image by id.
     */
    suspend fun recordImage(imageId: Long, deleted: Boolean = false) = capturing {
        recorder.recordImageSnapshot(imageId, deleted, nowMs())
    }

}
