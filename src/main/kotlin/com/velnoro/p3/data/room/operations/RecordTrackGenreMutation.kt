/*
 * Turns a track_genre row change into a sync mutation keyed by the track's syncId and normalised
 * genre name, with the payload encoded lazily.
 */
package com.velnoro.p3.data.room.operations

import com.velnoro.p3.api.sync.SyncKeys
import com.velnoro.p3.data.room.entities.TrackGenreEntity

/**
 * Records a track_genre mutation. Skipped for blank names, missing tracks, and
 * non-deleted rows already seen in the current sweep.
 */
@Suppress("LongMethod", "ComplexMethod")
internal suspend fun recordTrackGenreMutation(
    operations: CollectionSyncCaptureOperations,
    entity: TrackGenreEntity,
    deleted: Boolean,
) {
    if (entity.genreName.isBlank()) return
    // Deletions skip the sweep check, so removals are not deduplicated against pairs already seen
    // this sweep.
    if (!deleted && !operations.firstInSweep(CollectionSyncCaptureOperations.SweepRow("track_genre", entity.trackId to entity.genreName))) return
    val track = operations.trackById(entity.trackId) ?: return
    val normName = operations.normalisedName(entity.genreName)
    // A name that normalises to blank records nothing, even though the raw name passed the earlier
    // check.
    if (normName.isBlank()) return
    operations.recorder.recordMutation(
        entityType = "track_genre",
        entityKey = SyncKeys.buildTrackGenreKey(track.syncId, normName),
        serializePayload = {
            encodeTrackGenrePayload(operations.json, track, normName, entity)
        },
        deleted = deleted,
    )
}
