package com.velnoro.p3.data.room.operations

import com.velnoro.p3.api.sync.SyncKeys
import com.velnoro.p3.data.room.entities.TrackArtistEntity

/**
 * Records a track_artist mutation. Skipped for blank names, missing tracks, and
 * non-deleted rows already seen in the current sweep.
 */
@Suppress("LongMethod", "ComplexMethod")
internal suspend fun recordTrackArtistMutation(
    operations: CollectionSyncCaptureOperations,
    entity: TrackArtistEntity,
    deleted: Boolean,
) {
    if (entity.artistName.isBlank()) return
    // Only non-deleted rows are deduplicated per sweep, keyed by track id and raw name; deletes
    // are always recorded.
    if (!deleted && !operations.firstInSweep(CollectionSyncCaptureOperations.SweepRow("track_artist", entity.trackId to entity.artistName))) return
    val track = operations.trackById(entity.trackId) ?: return
    // The stored row's position wins over the entity's own position.
    val artists =
        operations.sweepRead(CollectionSyncCaptureOperations.SweepRead("track_artists", entity.trackId)) {
            loadArtistsForTrack(operations.trackArtistDao, entity)
        }
    // Matched on the raw name; when no stored row matches, as after a delete, the entity's own
    // position is used.
    val position = artists.firstOrNull { it.artistName == entity.artistName }?.position ?: entity.position
    val normName = operations.normalisedName(entity.artistName)
    // A non-blank raw name can still normalise to blank, which would give an empty key.
    if (normName.isBlank()) return
    operations.recorder.recordMutation(
        entityType = "track_artist",
        entityKey = SyncKeys.buildTrackArtistKey(track.syncId, normName),
        serializePayload = {
            encodeTrackArtistPayload(operations.json, track, normName, entity, position)
        },
        deleted = deleted,
    )
}
