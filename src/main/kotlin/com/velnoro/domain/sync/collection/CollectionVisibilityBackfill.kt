/*
 * Pages through remote source_track keys, fetches each chunk's entities and writes their
 * visibility flags onto matching local source tracks. runBackfill drives the loop and hands each
 * live record to applyRecord, which resolves the local track and chooses the legacy or the
 * authoritative write. The last key of each fully applied page is saved as a cursor in
 * preferences, so a failed run resumes from that page. Only after every page succeeds is the
 * version stored and the cursor cleared.
 */
package com.velnoro.domain.sync.collection

import com.velnoro.p3.api.sync.CollectionEntityKey
import com.velnoro.p3.api.sync.EntityRecord
import com.velnoro.p3.api.sync.SyncKeys
import com.velnoro.p3.data.room.AppDatabase
import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.mappers.toDomain
import com.velnoro.p3.data.room.operations.SourceVisibilityWriter
import com.velnoro.data.sync.CollectionDirtySuppressor
import com.velnoro.data.sync.CollectionMutationRecorder
import com.velnoro.data.sync.JsonConfig
import com.velnoro.data.sync.SourceTrackSyncPayload
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.logging.Logger
import com.velnoro.p3.platform.sync.collection.CollectionSyncClient
import com.velnoro.p3.platform.sync.collection.CollectionSyncErrors

/**
 * One-time cursor backfill for collection visibility flags onto source_tracks.
 */
class CollectionVisibilityBackfill(
    private val syncClient: CollectionSyncClient,
    private val visibilityWriter: SourceVisibilityWriter,
    private val sourceInstanceDao: SourceInstanceDao,
    private val sourceTrackDao: SourceTrackDao,
    private val syncRunner: CollectionMutationRecorder,
    private val preferences: PreferencesRepository,
    private val logger: Logger,
    private val statusReporter: CollectionSyncDebugger? = null,
    private val database: AppDatabase? = null,
    private val pageSize: Int = 500,
    private val chunkSize: Int = 250
) {
    private val json = JsonConfig.json

    /**
     * Returns true only when this call finishes every page. It returns false both when the
     * backfill already ran and when a key or entity fetch fails.
     */
    suspend fun runBackfill(): Boolean {
        if (preferences.getVisibilityBackfillVersion() >= VISIBILITY_BACKFILL_VERSION) return false

        statusReporter?.applyStatus(
            CollectionSyncDebugStatus(
                phase = CollectionSyncDebugStatus.Phase.RECONCILING,
                detail = "visibility-backfill",
            ),
        )

        // A blank saved cursor becomes null, so the key listing starts from the beginning.
        var cursor: String? = preferences.getVisibilityBackfillCursor().ifBlank { null }
        var totalProcessed = 0

        // The lambda's result becomes completed. The early returns inside yield false, and leaving
        // the loop normally yields true.
        val completed = syncRunner.withIncrementedDepth {
            while (true) {
                // A page size of 5000 is clamped to 2000, and 0 is raised to 1.
                val keysResult = syncClient.fetchKeys(
                    entityType = "source_track",
                    afterKey = cursor,
                    limit = pageSize.coerceIn(1, 2_000),
                )
                val keysPage = keysResult.getOrElse { error ->
                    CollectionSyncErrors.logFailure(logger, TAG, "keys", error)
                    return@withIncrementedDepth false
                }
                // An empty page ends the loop as a success, just as hasMore being false does.
                if (keysPage.keys.isEmpty()) break

                totalProcessed += keysPage.keys.size
                statusReporter?.applyStatus(
                    CollectionSyncDebugStatus(
                        phase = CollectionSyncDebugStatus.Phase.RECONCILING,
                        detail = "visibility-backfill · $totalProcessed keys",
                    ),
                )

                // With the defaults, a page of 500 keys becomes two fetchEntities calls of 250. A
                // chunk size of 0 is treated as 1.
                for (chunk in keysPage.keys.chunked(chunkSize.coerceAtLeast(1))) {
                    val fetchResult = syncClient.fetchEntities(
                        chunk.map { CollectionEntityKey(entityType = "source_track", entityKey = it) },
                    )
                    val fetchResponse = fetchResult.getOrElse { error ->
                        CollectionSyncErrors.logFailure(logger, TAG, "fetch", error)
                        return@withIncrementedDepth false
                    }
                    // Deleted records are dropped and never reach applyRecord.
                    val liveRecords = fetchResponse.entities.filterNot { it.deleted }
                    val db = database
                    if (db != null) {
                        // When a database is supplied, each chunk's writes run inside
                        // useWriterTransaction. Without one, records are applied directly.
                        CollectionDirtySuppressor.useWriterTransaction(db) {
                            for (record in liveRecords) {
                                applyRecord(record)
                            }
                        }
                    } else {
                        for (record in liveRecords) {
                            applyRecord(record)
                        }
                    }
                }

                // The cursor moves only after every chunk on the page is applied. If a later
                // chunk's fetch fails, the next run fetches the whole page again and reapplies its
                // earlier chunks.
                cursor = keysPage.keys.last()
                preferences.setVisibilityBackfillCursor(cursor ?: "")

                if (!keysPage.hasMore) break
            }
            true
        }
        if (!completed) return false

        // The version is written before the cursor is cleared, so the early return at the top
        // skips any later call.
        preferences.setVisibilityBackfillVersion(VISIBILITY_BACKFILL_VERSION)
        preferences.setVisibilityBackfillCursor("")
        logger.info(TAG) { "Completed collection visibility backfill v1" }
        return true
    }

    /**
     * Returns without writing when the payload fails to decode, the key fails to parse, or no
     * instance or local track matches.
     */
    private suspend fun applyRecord(record: EntityRecord) {
        val payload = runCatching {
            json.decodeFromString<SourceTrackSyncPayload>(record.payloadJson)
        }.getOrNull() ?: return
        val ref = runCatching {
            SyncKeys.parseSourceTrackKey(record.entityKey)
        }.getOrNull() ?: return
        // Payload values win, and the parsed entity key fills in only when a payload value is
        // blank. The same applies to idAtSource below.
        val instanceKey = payload.sourceInstanceSyncKey.ifBlank { ref.instanceSyncKey }
        val instance = sourceInstanceDao.getBySyncKey(instanceKey) ?: return
        val idAtSource = payload.idAtSource.ifBlank { ref.idAtSource }
        val local = sourceTrackDao.getBySourceAndIdAtSource(
            sourceType = instance.type,
            sourceId = instance.id,
            idAtSource = idAtSource,
        ) ?: return
        val sourceType = local.sourceType.toDomain()
        // Non-authoritative payloads use only the metadata path and skip the authoritative write.
        if (!payload.visibilityAuthoritative) {
            visibilityWriter.applyLegacySetOnlyFromMetadata(
                idAtSource = idAtSource,
                sourceType = sourceType,
                sourceId = instance.id,
                metadata = payload.metadata,
            )
            return
        }
        // A null syncHidden is written as not hidden.
        visibilityWriter.applyAuthoritativeSyncVisibility(
            idAtSource = idAtSource,
            sourceType = sourceType,
            sourceId = instance.id,
            syncHidden = payload.syncHidden == true,
            syncVisibilityReason = payload.syncVisibilityReason,
        )
    }

    companion object {
        private const val TAG = "CollectionVisibilityBackfill"
        private const val VISIBILITY_BACKFILL_VERSION = 1
    }
}
