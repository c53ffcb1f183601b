package com.velnoro.p3.data.room.operations

import com.velnoro.data.sync.CollectionMutationRecorder
import com.velnoro.p3.api.sync.SyncKeys
import com.velnoro.p3.data.filtering.SavedFilterDao
import com.velnoro.p3.data.room.entities.SourceDefaultTagEntity
import com.velnoro.p3.data.room.entities.TrackSplitPairEntity
import com.velnoro.p3.data.room.entities.VisibilityOverrideEntity

/**
 * Collection-library mutation capture for sync state: saved filters,
 * source default tags, track splits, and visibility overrides.
 */
class CollectionSyncCaptureOperations(
    private val savedFilterDao: SavedFilterDao,
    internal val recorder: CollectionMutationRecorder
) {

    suspend fun recordSavedFilter(id: String, deleted: Boolean = false) {
        capturing {
            // The filter is looked up in the DAO, so an id it no longer returns records nothing,
            // even with deleted set; a delete must be captured before the row is removed.
            val filter = savedFilterDao.getFilters().firstOrNull { it.id == id } ?: return@capturing
            if (filter.id.isBlank()) return@capturing
            recorder.recordMutation(
                entityKind = "saved_filter",
                entityKey = filter.id,
                payload = { buildSavedFilterMutation(filter) },
                deleted = deleted
            )
        }
    }

    /** Records one source default tag assignment. */
    suspend fun recordSourceDefaultTag(entity: SourceDefaultTagEntity, deleted: Boolean = false) {
        capturing {
            // Device-local tags are never synced.
            tagByKey(entity.tagSource, entity.tagSourceId, entity.tagIdAtSource)?.let {
                // When the tag lookup returns null, this check is skipped and capture goes on.
                if (isDeviceLocalTag(it)) return@capturing
            }
            // Checked from the entity's own fields, so it applies even when the tag lookup found
            // nothing.
            if (isInternalFileImportTag(entity.tagSource, entity.tagIdAtSource)) {
                return@capturing
            }
            // Both instances must resolve; if either is missing, nothing is recorded.
            val assignedTo = instanceById(entity.sourceId) ?: return@capturing
            val tagFrom = instanceById(entity.tagSourceId) ?: return@capturing
            val assignedKey = syncKeyFor(assignedTo)
            val tagFromKey = syncKeyFor(tagFrom)
            if (isPendingSourceInstanceKey(assignedKey) || isPendingSourceInstanceKey(tagFromKey)) {
                return@capturing // skipped while either instance key is still pending
            }
            // A null from either key builder stops capture before anything is recorded.
            val sourceTag = buildTagKey(entity.tagSource.name, tagFromKey, entity.tagIdAtSource) ?: return@capturing
            val logicalKey = buildSourceDefaultTagKey(assignedKey, sourceTag) ?: return@capturing
            recorder.recordMutation(
                entityKind = "source_default_tag",
                entityKey = logicalKey,
                payload = { buildSourceDefaultTagMutation(assignedKey, sourceTag) },
                deleted = deleted
            )
        }
    }

    suspend fun recordTrackSplit(entity: TrackSplitPairEntity) {
        capturing {
            val key = SyncKeys.buildSymmetricPairKey(entity.identityA, entity.identityB)
            // Timestamped with the split's creation time.
            recorder.recordMutation(
                entityKind = "track_split",
                entityKey = key,
                payload = { buildTrackSplitMutation(entity) },
                timestampMs = entity.createdAtMs
            )
        }
    }

    /**
     * Records a visibility override insertion/update, timestamped with
     * [clearedAtMs] when given, else with the override's update time.
     */
    suspend fun recordVisibilityOverride(
        entity: VisibilityOverrideEntity,
        deleted: Boolean = false,
        clearedAtMs: Long? = null
    ) {
        capturing {
            val instance = instanceById(entity.sourceId) ?: return@capturing
            val syncKey = syncKeyFor(instance)
            if (isPendingSourceInstanceKey(syncKey)) return@capturing // stays pending
            // An override without a portable id is never recorded.
            val portableIdAtSource = portableVisibilityOverrideIdAtSource(entity) ?: return@capturing
            val logicalKey = buildVisibilityOverrideKey(
                entityKind = entity.entityKind.name,
                sourceType = entity.sourceType.name,
                instanceSyncKey = syncKey,
                entityIdAtSource = portableIdAtSource
            ) ?: return@capturing
            // One timestamp feeds both the payload and the mutation, so they always agree.
            val recordedAt = clearedAtMs ?: entity.updatedAtMs
            // Runs only after every key check has passed, so the instance is recorded only
            // together with an override mutation.
            recordSourceInstance(instance)
            recorder.recordMutation(
                entityKind = "visibility_override",
                entityKey = logicalKey,
                payload = { buildVisibilityOverrideMutation(entity, syncKey, portableIdAtSource, recordedAt) },
                deleted = deleted,
                timestampMs = recordedAt
            )
        }
    }

}
