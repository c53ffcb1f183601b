package com.velnoro.p3.data.room.operations

import com.velnoro.data.sync.TrackAlbumSyncPayload
import com.velnoro.p3.data.room.entities.TrackAlbumEntity

/** Records a change to a track-album join row. */
internal suspend fun CollectionSyncCaptureOperations.recordTrackAlbumBlock(
    deleted: Boolean,
    entity: TrackAlbumEntity,
) {
    // The sweep check comes before the lookups, so a repeated join row skips them.
    if (!deleted) {
        // Only the first occurrence of the join row in a sweep is recorded.
        // Deletions are always recorded.
        if (!firstInSweep(CollectionSyncCaptureOperations.SweepRow("track_album", entity.trackId to entity.albumId))) return
    }
    // A missing track or album, or no key from their sync ids, ends quietly without recording
    // anything.
    val track = trackById(entity.trackId) ?: return
    val album = albumById(entity.albumId) ?: return
    val key = buildTrackAlbumKey(track.syncId, album.syncId) ?: return
    recorder.recordMutation(
        entityType = "track_album",
        entityKey = key,
        serializePayload = {
            json.encodeToString(
                TrackAlbumSyncPayload.serializer(),
                TrackAlbumSyncPayload(
                    trackSyncId = track.syncId,
                    albumSyncId = album.syncId,
                ),
            )
        },
        deleted = deleted,
    )
}
