package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.entities.CaptureExtractionStateEntity
import com.velnoro.p3.data.room.entities.CapturePostEntity
import com.velnoro.data.sync.CollectionMutationRecorder
import com.velnoro.data.sync.PreferenceSyncPayload
import com.velnoro.data.sync.RoamingPreferenceCatalog
import com.velnoro.p3.domain.PreferencesRepository
import kotlinx.serialization.json.Json

class CollectionSyncCaptureOperations(
    private val preferencesRepository: PreferencesRepository,
    private val recorder: CollectionMutationRecorder,
    private val json: Json,
) {
    /**
     * Records every collected payload, with no pending-key, meta or change check.
     */
    suspend fun recordRoamingPreferences() {
        capturing {
            RoamingPreferenceCatalog.collectPayloads(preferencesRepository).forEach { payload ->
                recorder.recordMutation(
                    entityType = "preference",
                    entityKey = payload.key,
                    update = { json.encodeToString(PreferenceSyncPayload.serializer(), payload) },
                )
            }
        }
    }

    /**
     * Records the current preference snapshot, skipping every preference whose key is in
     * [pendingKeys]. Returns whether any preference was recorded.
     */
    suspend fun recordUnledgeredRoamingPreferences(pendingKeys: Set<String>): Boolean {
        // Set from inside the capturing block. Stays false when every payload is pending,
        // unchanged or not recordable.
        var recordedAny = false
        capturing {
            RoamingPreferenceCatalog.collectPayloads(preferencesRepository).forEach { payload ->
                if (payload.key in pendingKeys) return@forEach
                // Encoded once so the same text is compared against the stored value and then
                // recorded.
                val payloadText = json.encodeToString(PreferenceSyncPayload.serializer(), payload)
                // Clearable keys are tested first, so a key in both sets follows the meta rule.
                // Mergeable keys with an empty encoded value and keys in neither set fall to the
                // else branch and are never recorded here.
                val shouldRecord = when {
                    payload.key in RoamingPreferenceCatalog.clearableKeys ->
                        // Only record when no meta exists for this preference yet.
                        recorder.findMeta("preference", payload.key) == null
                    payload.key in RoamingPreferenceCatalog.mergeableKeys && payload.encodedValue.isNotEmpty() ->
                        // Only record when the stored value differs from the current one.
                        !recorder.isUnchanged("preference", payload.key, payloadText)
                    else -> false
                }
                if (shouldRecord) {
                    recorder.recordMutation(
                        entityType = "preference",
                        entityKey = payload.key,
                        update = { payloadText },
                    )
                    recordedAny = true
                }
            }
        }
        return recordedAny
    }

    /**
     * The deleted flag is forwarded as given, and the key is the entity id either way.
     */
    suspend fun recordCapturePost(entity: CapturePostEntity, deleted: Boolean = false) {
        capturing {
            recorder.recordMutation(
                entityType = "capture_post",
                entityKey = entity.id,
                update = { json.encodeToString(CapturePostEntity.serializer(), entity) },
                deleted = deleted,
            )
        }
    }

    suspend fun recordCaptureExtractionState(
        entity: CaptureExtractionStateEntity,
        deleted: Boolean = false,
    ) {
        capturing {
            recorder.recordMutation(
                entityType = "capture_extraction_state",
                entityKey = entity.id,
                update = { json.encodeToString(CaptureExtractionStateEntity.serializer(), entity) },
                deleted = deleted,
            )
        }
    }

    private companion object
}
