package com.velnoro.domain.sync.collection

import com.velnoro.p3.api.sync.EntityRecord
import com.velnoro.p3.data.room.entities.SyncMetaEntity
import kotlin.jvm.internal.Ref

/**
 * One key-set pass of the reconcile. For each key, the server record is applied via
 * [SavedFilterReconciler.entityRepository], or the local entity is removed when the server has none.
 * The sync-meta row is then upserted or deleted, and [hasMore] is set whenever that happens.
 */
internal class KeySetReconcile(
    private val reconciler: SavedFilterReconciler,
    private val collectionName: String,
    private val keys: List<String>,
    private val localMetaByKey: Map<String, EntityRecord>,
    private val hasMore: Ref.BooleanRef,
) {
    private fun describeServerTombOverLocal(
        collection: String,
        key: String,
        record: EntityRecord,
        entity: SyncMetaEntity,
    ): String =
        "Applying older server tomb over newer local meta for $collection/$key " +
            "(server=${record.updatedAtMs} < local=${entity.updatedAtMs})"

    private fun describeTombApplyFailure(
        collection: String,
        key: String,
        error: Throwable,
    ): String = "Server tomb apply failed for $collection/$key (${error.message}); falling back to pruneLocalKey"

    /**
     * Keys the server has get its record applied (falling back to pruning the local key when that fails or
     * reports nothing applied) and a [SyncMetaEntity] row upserted. Keys the server lacks get the local entity
     * removed; if that fails to report success while a sync-meta row exists, the row is deleted.
     */
    suspend operator fun invoke() {
        // A throw from applying or removing one key is caught, so the remaining keys are still
        // processed.
        for (key in keys) {
            val localMeta = reconciler.syncMetaDao.find(collectionName, key)
            // A key missing from localMetaByKey is handled as absent on the server.
            val server = localMetaByKey[key]
            val preTombWasUpdated: Boolean =
                if (server != null) {
                    // An older server record is still applied; the warning only records that it
                    // overrides newer local meta.
                    if (localMeta != null && server.updatedAtMs < localMeta.updatedAtMs) {
                        reconciler.logger.warn("CollectionSyncSetReconciler") {
                            describeServerTombOverLocal(collectionName, key, server, localMeta)
                        }
                    }
                    // A throw from applyEntity counts as nothing applied, which sends the
                    // key to pruneLocalKey below.
                    runCatching {
                        val applyResult =
                            reconciler.entityRepository
                                .applyEntity(collectionName, key, server.payloadJson, true)
                        applyResult.applied
                    }.getOrElse { ex ->
                        reconciler.logger.warn("CollectionSyncSetReconciler") {
                            describeTombApplyFailure(collectionName, key, ex)
                        }
                        false
                    }
                } else {
                    // If deleteByTableAndKey throws, the result defaults to true, so an existing
                    // sync-meta row is kept rather than deleted.
                    runCatching {
                        reconciler.entityRepository.deleteByTableAndKey(collectionName, key)
                    }.getOrDefault(true)
                }
            if (server == null) {
                // The row is deleted only when removal reported false; hasMore then requests
                // another pass.
                if (localMeta != null && !preTombWasUpdated) {
                    reconciler.syncMetaDao.delete(collectionName, key)
                    hasMore.element = true
                }
            } else {
                // Nothing applied from the server: fall back to pruning the local key.
                val postTombRowActive =
                    preTombWasUpdated ||
                        runCatching {
                            reconciler.entityRepository.deleteByTableAndKey(collectionName, key)
                        }.getOrDefault(false)
                if (postTombRowActive || server != null) {
                    val newUpdatedAtMs = server?.updatedAtMs ?: localMeta?.updatedAtMs ?: 0L
                    val newWriterDeviceId = server?.writerDeviceId ?: localMeta?.writerDeviceId ?: ""
                    // Every row written here has deleted set to true and carries the server
                    // record's timestamp and writer device id.
                    reconciler.syncMetaDao.upsert(
                        SyncMetaEntity(
                            entityType = collectionName,
                            entityKey = key,
                            updatedAtMs = newUpdatedAtMs,
                            writerDeviceId = newWriterDeviceId,
                            deleted = true,
                        ),
                    )
                    hasMore.element = true
                }
            }
        }
    }
}
