package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.entities.SnapshotEntity
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceStatusEntity
import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.data.room.entities.SourceTrackPlaylistPositionEntity
import com.velnoro.p3.data.room.entities.SourceTrackTagEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.data.sync.CollectionMutationRecorder

/**
 * Each public method runs its work inside capturing, so every recorder write goes through the same
 * capture scope.
 */
class CollectionSyncCaptureOperations(
    /**
     * The mutation recorder the capture methods write into.
     */
    internal val recorder: CollectionMutationRecorder,
) {

    /**
     * Record a source-instance upsert or tombstone through the recorder.
     */
    suspend fun recordSourceInstance(entity: SourceInstanceEntity, deleted: Boolean = false) {
        capturing {
            val key = syncKeyFor(entity)
            // A key still pending is never captured, whether as an upsert or a tombstone.
            if (isPendingSourceInstanceKey(key)) return@capturing
            // An upsert is captured at most once per key within a sweep.
            if (!deleted && !firstInSweep(SweepRow("source_instance", key))) return@capturing
            // A tombstone is stamped with the current time. An upsert uses updatedAt, or the
            // current time when updatedAt is null. For example, updatedAt of 1000 ms gives a
            // timestamp of 1000.
            val timestamp = if (deleted) {
                nowMs()
            } else {
                entity.updatedAt?.toEpochMilliseconds() ?: nowMs()
            }
            // The recorder may veto an upsert against an existing remote delete.
            if (!deleted && recorder.isDeletedSince("source_instance", key, entity.updatedAt?.toEpochMilliseconds() ?: 0L)) {
                return@capturing
            }
            // The upsert supersedes any tombstone read remembered for this key.
            sweepMemo()?.forget(SweepRead("source_instance_tombstone", key))
            // The same timestamp is passed as wins, so the mutation's winning value matches its
            // recorded time.
            recorder.recordMutation(
                table = "source_instance",
                syncKey = key,
                entityBody = { sourceInstanceMutation(entity, key, deleted, timestamp) },
                isTombstone = deleted,
                wins = timestamp,
            )
        }
    }

    /**
     * Roam the root path only for an `OpenSubsonic` instance with a non-blank path;
     * every other instance returns null.
     */
    internal fun roamedRootPath(entity: SourceInstanceEntity): String? {
        val rootPath = entity.rootPath ?: return null
        return if (entity.type == SourceTypeEntity.OpenSubsonic && !rootPath.isBlank()) rootPath else null
    }

    /**
     * An unauthorised source roams as active; every other status roams unchanged.
     */
    internal fun roamedStatus(status: SourceStatusEntity): SourceStatusEntity =
        if (status == SourceStatusEntity.Unauthorised) SourceStatusEntity.Active else status

    suspend fun recordSourceInstanceTombstoneByKey(
        syncKey: String,
        sourceType: SourceTypeEntity,
        name: String? = null,
    ) {
        capturing {
            // A tombstone can be recorded from its key and source type alone, without an entity.
            // The name is optional.
            recordSourceInstanceTombstone(syncKey, sourceType, name)
        }
    }

    suspend fun recordSourceTrackEntity(entity: SourceTrackEntity, deleted: Boolean = false) {
        capturing {
            recordSourceTrack(entity, deleted)
        }
    }

    suspend fun recordSnapshotEntity(entity: SnapshotEntity, deleted: Boolean = false) {
        capturing {
            recordSnapshot(entity, deleted)
            // A live snapshot also records the tag it refers to.
            if (!deleted) {
                recordTagForCrossRef(entity.sourceId, entity.tagIdAtSource, deleted)
            }
        }
    }

    suspend fun recordMembershipEntity(
        entity: SourceTrackTagEntity,
        deleted: Boolean = false,
        tagRecorded: Boolean = false,
    ) {
        capturing {
            recordMembership(entity, deleted, tagRecorded)
        }
    }

    suspend fun recordPlaylistPositionEntities(entities: List<SourceTrackPlaylistPositionEntity>) {
        capturing {
            for (entity in entities) {
                // Each position is recorded as live with tagRecorded false, in list order. An
                // empty list records nothing.
                recordPlaylistPosition(entity, false, false)
            }
        }
    }

    suspend fun recordPlaylistPositionEntity(
        entity: SourceTrackPlaylistPositionEntity,
        deleted: Boolean = false,
        tagRecorded: Boolean = false,
    ) {
        capturing {
            recordPlaylistPosition(entity, deleted, tagRecorded)
        }
    }

    /**
     * Record the tag addressed by source type, source id and source tag id, once per
     * sweep unless it is a deletion.
     */
    internal suspend fun recordTagForCrossRef(
        sourceId: Long,
        tagIdAtSource: String,
        tagSource: SourceTypeEntity,
        deleted: Boolean,
    ) {
        val tagKey = Triple(tagSource, sourceId, tagIdAtSource)
        // A deletion skips the sweep check. Without a sweep memo, nothing is treated as already
        // swept.
        if (!deleted && sweepMemo()?.alreadySwept(SweepRow("tag", tagKey)) == true) return
        // When no tag matches the key, nothing is recorded.
        val tag = tagByKey(tagSource, sourceId, tagIdAtSource) ?: return
        recordTag(tag, deleted)
    }
}
