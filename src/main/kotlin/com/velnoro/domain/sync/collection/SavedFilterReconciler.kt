/*
 * Reconciles local sync metadata against the server's key set, mainly for saved filters. Keys that
 * are live in local metadata but missing from the server become either recaptured snapshots or
 * deleted tombstones, depending on whether a local row exists. Saved filters that share a name are
 * merged onto one key, both locally and on the server. Server keys are paged through fetchAllKeys,
 * then narrowed by collectLiveKeys and partitionKeys before tombstones are written through
 * applyTombstones. A failed server fetch ends a pass with no change rather than acting on a
 * partial key set.
 */
package com.velnoro.domain.sync.collection

import com.velnoro.data.sync.CollectionBackupSync
import com.velnoro.data.sync.CollectionMutationRecorder
import com.velnoro.data.sync.EntityStore
import com.velnoro.data.sync.JsonConfig
import com.velnoro.data.sync.SavedFilterSyncPayload
import com.velnoro.data.sync.SyncPayloadEncoder
import com.velnoro.data.sync.SyncPayloadNormalizer
import com.velnoro.p3.platform.sync.collection.CollectionSyncClient
import com.velnoro.p3.platform.sync.collection.CollectionSyncErrors
import com.velnoro.p3.api.sync.CollectionEntityKey
import com.velnoro.p3.api.sync.EntityRecord
import com.velnoro.p3.data.room.daos.OutboxDao
import com.velnoro.p3.data.room.daos.SyncDeadLetterDao
import com.velnoro.p3.data.room.daos.SyncMetaDao
import com.velnoro.p3.data.room.entities.SyncMetaEntity
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.logging.Logger2
import kotlin.time.Clock

class SavedFilterReconciler(
    private val collectionApi: CollectionSyncClient,
    internal val syncMetaDao: SyncMetaDao,
    private val outboxDao: OutboxDao,
    private val syncKeyStore: CollectionBackupSync,
    private val syncTransactor: CollectionMutationRecorder,
    internal val entityRepository: EntityStore,
    private val preferences: PreferencesRepository,
    internal val logger: Logger2,
    private val syncLimits: SyncLimits = SyncLimits(),
    private val deadLetterDao: SyncDeadLetterDao? = null,
) {
    /**
     * Result of one outbound pass. extraKeys also holds keys whose local state was unknown, so it
     * can be longer than capturedKeys plus tombstonedKeys combined.
     */
    data class SavedFilterOutboundHeal(
        val capturedKeys: List<String> = emptyList(),
        val tombstonedKeys: List<String> = emptyList(),
        val extraKeys: List<String> = emptyList(),
    )

    /**
     * An empty result covers two cases: nothing differs from the server, or the server key fetch
     * failed (collectLiveKeys then returns an empty list).
     */
    suspend fun reconcileSavedFilters(): SavedFilterOutboundHeal {
        val extraKeys = collectLiveKeys("saved_filter")
        if (extraKeys.isEmpty()) return SavedFilterOutboundHeal()

        val tombstoned = ArrayList<String>()
        val captured = ArrayList<String>()
        for (key in extraKeys) {
            // Tri-state check: true means a local row exists, false means there is none, and null
            // means the state could not be determined.
            val roomRowPresent = entityRepository.checkSavedFilter("saved_filter", key)
            when (roomRowPresent) {
                true -> {
                    // Clears this key's metadata first unless the server holds a tombstone for it
                    // or a dead letter with the same payload hash exists. The snapshot call then
                    // runs against that state.
                    pruneStaleMeta("saved_filter", listOf(key))
                    syncKeyStore.syncSourceSnapshot(key)
                    captured += key
                }
                false -> {
                    val entity = syncMetaDao.find("saved_filter", key)
                    // Marks the key deleted while keeping the previous writer device id. If no
                    // metadata row was found, the writer device id falls back to an empty string.
                    syncMetaDao.upsert(
                        SyncMetaEntity(
                            entityType = "saved_filter",
                            entityKey = key,
                            updatedAtMs = Clock.System.now().toEpochMilliseconds(),
                            writerDeviceId = entity?.writerDeviceId ?: "",
                            deleted = true,
                        ),
                    )
                    tombstoned += key
                }
                // Local state unknown: leave the key untouched.
                null -> Unit
            }
        }

        if (tombstoned.isNotEmpty()) {
            logger.info(LOG_TAG) { "key-diff outbound · saved_filter · tombstoned ${tombstoned.size} phantom(s)" }
        }
        if (captured.isNotEmpty()) {
            logger.info(LOG_TAG) { "key-diff outbound · saved_filter · captured ${captured.size} room-backed key(s)" }
        }
        return SavedFilterOutboundHeal(
            capturedKeys = captured,
            tombstonedKeys = tombstoned,
            extraKeys = extraKeys,
        )
    }

    /**
     * Returns false when nothing changed and also when either server call failed. Callers
     * therefore cannot tell a failure from a clean set.
     */
    suspend fun reconcileSavedFilterSet(): Boolean {
        val entityType = "saved_filter"
        val serverKeys = fetchAllKeys(entityType) ?: return false
        // With no server keys, fetchEntities is not called and only local names take part in the
        // grouping.
        val remoteRecords = if (serverKeys.isEmpty()) {
            emptyList()
        } else {
            val result = collectionApi.fetchEntities(
                serverKeys.map { key ->
                    CollectionEntityKey(entityType, key)
                },
            )
            val failure = result.exceptionOrNull()
            if (failure != null) {
                CollectionSyncErrors.logFailure(
                    logger,
                    LOG_TAG,
                    "saved-filter fetch",
                    failure,
                )
                return false
            }
            // Server tombstones are dropped, so a deleted remote filter never claims a name.
            result.getOrThrow().entities.filterNot { it.deleted }
        }

        // Names are trimmed, and records whose payload fails to decode are skipped silently rather
        // than failing the pass.
        val serverNames = buildMap {
            remoteRecords.forEach { record ->
                val name = runCatching {
                    JsonConfig.json.decodeFromString<SavedFilterSyncPayload>(record.payloadJson).name.trim()
                }.getOrNull() ?: return@forEach
                put(record.entityKey, name)
            }
        }
        val localNames = entityRepository.getFilterNames()
        // A key that exists both locally and on the server with the same name collapses into one
        // set member. Only names held by two or more distinct keys remain; for example
        // {"k2"→"Home", "k9"→"Home"} from either side yields the set {k2, k9}.
        val keysByName = (serverNames.entries + localNames.entries)
            .groupBy(
                keySelector = { it.value },
                valueTransform = { it.key },
            )
            .values
            .map { it.toSet() }
            .filter { it.size > 1 }

        var changed = false
        for (keys in keysByName) {
            // The winner is the lexicographically smallest key, so every device picks the same
            // one. For {"k9", "k2"}, "k2" wins.
            val winner = keys.min()
            for (loser in keys - winner) {
                if (loser in localNames) {
                    entityRepository.deleteFilter(loser)
                }
                // A server-side loser gets its metadata removed and a deleted mutation recorded,
                // so the deletion is sent outbound.
                if (loser in serverNames) {
                    syncMetaDao.delete(entityType, loser)
                    syncTransactor.recordMutation(
                        entityType = entityType,
                        entityKey = loser,
                        serializePayload = { SyncPayloadEncoder.encodePayload(entityType, loser) },
                        deleted = true,
                    )
                }
                changed = true
            }
            // A winner that exists only on the server is materialized locally. Its metadata stores
            // the server timestamp, the writer device id and the normalized payload hash, so it is
            // not treated as a local edit.
            if (winner !in localNames) {
                remoteRecords.firstOrNull { it.entityKey == winner }?.let { remote ->
                    entityRepository.applyEntity(
                        entityType = remote.entityType,
                        entityKey = remote.entityKey,
                        payloadJson = remote.payloadJson,
                        deleted = false,
                    )
                    syncMetaDao.upsert(
                        SyncMetaEntity(
                            entityType = entityType,
                            entityKey = winner,
                            updatedAtMs = remote.updatedAtMs,
                            writerDeviceId = remote.writerDeviceId,
                            deleted = false,
                            payloadHash = SyncPayloadNormalizer.normalizePayload(
                                entityType,
                                remote.payloadJson,
                            ),
                        ),
                    )
                    changed = true
                }
            }
        }
        if (changed) {
            logger.info(LOG_TAG) { "saved_filter · settled same-name collisions on the lowest id" }
        }
        return changed
    }

    suspend fun getLiveKeys(entityType: String): List<String> = collectLiveKeys(entityType)

    suspend fun reconcileKeyDiff(
        snapshotCounts: Map<String, Long>,
        countedTypes: Set<String>,
    ): Boolean {
        // Runs only while syncKeyStore reports pending changes and the outbox is empty. This keeps
        // queued local writes from being mistaken for phantoms.
        if (!syncKeyStore.hasPendingChanges()) return false
        if (outboxDao.count() > 0) return false
        var anyChange = false
        for (type in EntityReferenceResolver.reversedEntityTypes()) {
            if (type in countedTypes) continue
            // A type is inspected only when its metadata count exceeds the snapshot count; a
            // missing snapshot entry counts as zero. Types in countedTypes are skipped.
            if (syncMetaDao.countForEntityType(type) <= (snapshotCounts[type] ?: 0L)) continue
            // Caps verification work per cycle; a limit of zero or less still checks one key.
            val extraKeys = collectLiveKeys(type).take(syncLimits.maxKeysToVerifyPerCycle.coerceAtLeast(1))
            if (extraKeys.isEmpty()) continue

            val partition = partitionKeys(type, extraKeys)
            logPartition(type, partition)
            if (partition.tombs.isNotEmpty()) {
                logger.info(LOG_TAG) {
                    "Pruning ${partition.tombs.size} server-confirmed tomb(s) for $type"
                }
                anyChange = applyTombstones(
                    entityType = type,
                    keys = partition.tombs.map { it.entityKey },
                    records = partition.tombs,
                ) || anyChange
            }

            // Absent keys that still have a local row are kept, and keys whose fetch failed are
            // never tombstoned here.
            val phantomKeys = partition.absent.filterNot { isLocalRowPresent(type, it) }
            if (phantomKeys.isNotEmpty()) {
                logger.info(LOG_TAG) {
                    "phantom prune · $type · ${phantomKeys.size} live meta key(s) with no local row"
                }
                anyChange = applyTombstones(type, phantomKeys, emptyList()) || anyChange
            }
        }
        return anyChange
    }

    /**
     * Only live metadata is removed. A key with a dead letter carrying the same payload hash keeps
     * its metadata; without a dead-letter DAO, every live absent key is removed.
     */
    suspend fun pruneStaleMeta(entityType: String, keys: List<String>) {
        if (keys.isEmpty()) return
        val partition = partitionKeys(entityType, keys)
        // Only keys the server does not know at all are pruned.
        partition.absent.forEach { key ->
            val meta = syncMetaDao.find(entityType, key) ?: return@forEach
            if (meta.deleted) return@forEach
            val dead = deadLetterDao?.find(entityType, key)
            if (dead == null || dead.payloadHash != meta.payloadHash) {
                syncMetaDao.delete(entityType, key)
            }
        }
    }

    private data class ExtraKeyPartition(
        val tombs: List<EntityRecord> = emptyList(),
        val absent: List<String> = emptyList(),
        val fetchFailed: List<String> = emptyList(),
    )

    /**
     * Defaulting to true on error means an uncertain key is never tombstoned as a phantom.
     */
    private suspend fun isLocalRowPresent(entityType: String, key: String): Boolean {
        // Falls back to a direct row check; an error there counts as present.
        return entityRepository.checkSavedFilter(entityType, key)
            ?: runCatching { entityRepository.hasMatchingEntity(entityType, key, false) }.getOrDefault(true)
    }

    /**
     * Returns null if any page fails, so a partial key set is never used. The first request sends
     * no afterKey, and each later page starts after the last key received.
     */
    private suspend fun fetchAllKeys(entityType: String): Set<String>? {
        val keys = mutableSetOf<String>()
        var after = ""
        do {
            val response = collectionApi.fetchKeys(
                entityType = entityType,
                afterKey = after.takeIf { it.isNotEmpty() },
                limit = syncLimits.keysPageSize.coerceIn(1, 2000),
            ).getOrElse { failure ->
                CollectionSyncErrors.logFailure(logger, LOG_TAG, "keys", failure)
                return null
            }
            // An empty page ends the loop even if hasMore is set, which prevents an endless loop
            // on the same cursor.
            if (response.keys.isEmpty()) break
            keys += response.keys
            after = response.keys.last()
        } while (response.hasMore)
        return keys
    }

    private suspend fun collectLiveKeys(entityType: String): List<String> {
        // A server failure yields no extra keys, which makes every caller a no-op for that pass.
        val serverKeys = fetchAllKeys(entityType) ?: return emptyList()
        val extraKeys = ArrayList<String>()
        var afterKey = ""
        do {
            // Local live keys are read in pages ordered after afterKey. A page shorter than
            // keysPageSize is treated as the last one.
            val page = syncMetaDao.liveKeysPage(entityType, afterKey, syncLimits.keysPageSize)
            extraKeys += page.filterNot { it in serverKeys }
            if (page.isEmpty()) break
            afterKey = page.last()
        } while (page.size >= syncLimits.keysPageSize)
        // Keys with a pending outbox entry are excluded because they may simply not have been
        // uploaded yet.
        return extraKeys.filter { outboxDao.find(entityType, it) == null }
    }

    private suspend fun partitionKeys(entityType: String, keys: List<String>): ExtraKeyPartition {
        if (keys.isEmpty()) return ExtraKeyPartition()
        val tombs = mutableListOf<EntityRecord>()
        val absent = mutableListOf<String>()
        val fetchFailed = mutableListOf<String>()
        // A failed batch marks all of its keys as fetchFailed without stopping the other batches.
        keys.chunked(syncLimits.fetchBatchSize.coerceIn(1, 2000)).forEach { batch ->
            collectionApi.fetchEntities(
                keys = batch.map { key ->
                    CollectionEntityKey(entityType, key)
                },
            ).fold(
                onSuccess = { response ->
                    val byKey = response.entities.associateBy { it.entityKey }
                    batch.forEach { key ->
                        val record = byKey[key]
                        // Keys the server still has live fall into neither list and are left
                        // alone.
                        when {
                            record == null -> absent += key
                            record.deleted -> tombs += record
                        }
                    }
                },
                onFailure = {
                    CollectionSyncErrors.logFailure(logger, LOG_TAG, "fetch", it)
                    fetchFailed += batch
                },
            )
        }
        return ExtraKeyPartition(tombs, absent, fetchFailed)
    }

    private suspend fun logPartition(entityType: String, partition: ExtraKeyPartition) {
        // Up to eight keys from each category, so at most 24 in total, each annotated with a fresh
        // local-row check.
        val sample = buildList {
            addAll(partition.tombs.asSequence().take(8).map { it.entityKey to "tomb" })
            addAll(partition.absent.asSequence().take(8).map { it to "absent" })
            addAll(partition.fetchFailed.asSequence().take(8).map { it to "fetch-failed" })
        }
        if (sample.isEmpty()) return
        val details = buildString {
            sample.forEachIndexed { index, (key, note) ->
                if (index > 0) append(" · ")
                append(key)
                append(" hasLocalRow=")
                append(entityRepository.checkSavedFilter(entityType, key))
                append(' ')
                append(note)
            }
        }
        logger.info(LOG_TAG) {
            "extra diagnostic · $entityType · tombs=${partition.tombs.size} absent=${partition.absent.size} fetchFailed=${partition.fetchFailed.size} · $details"
        }
    }

    private suspend fun applyTombstones(
        entityType: String,
        keys: List<String>,
        records: List<EntityRecord>,
    ): Boolean {
        // Applies deletions inside the transactor's incremented depth. A key counts as changed
        // only if its row was deleted or its metadata was still live, so re-tombstoning an already
        // deleted key returns false.
        if (keys.isEmpty()) return false
        val recordsByKey = records.associateBy { it.entityKey }
        var changed = false
        syncTransactor.withIncrementedDepth {
            keys.forEach { key ->
                val rowChanged = entityRepository.deleteByTableAndKey(entityType, key)
                val meta = syncMetaDao.find(entityType, key)
                if (meta != null && !meta.deleted) {
                    changed = true
                }
                if (rowChanged) {
                    changed = true
                }
                // The timestamp and writer prefer the server tombstone, then the existing
                // metadata, then the current time and an empty writer for phantoms with no record.
                val record = recordsByKey[key]
                syncMetaDao.upsert(
                    SyncMetaEntity(
                        entityType = entityType,
                        entityKey = key,
                        updatedAtMs = record?.updatedAtMs
                            ?: meta?.updatedAtMs
                            ?: Clock.System.now().toEpochMilliseconds(),
                        writerDeviceId = record?.writerDeviceId
                            ?: meta?.writerDeviceId
                            ?: "",
                        deleted = true,
                    ),
                )
            }
        }
        return changed
    }

    private companion object {
        const val LOG_TAG = "CollectionSyncSetReconciler"
    }
}
