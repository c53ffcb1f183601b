package com.velnoro.p3.domain.artwork

import com.velnoro.p3.api.sync.CollectionEntityKey
import com.velnoro.p3.data.room.AppDatabase
import com.velnoro.p3.data.room.daos.ImageDao
import com.velnoro.data.sync.CollectionDirtySuppressor
import com.velnoro.data.sync.ImageSyncPayload
import com.velnoro.data.sync.JsonConfig
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.platform.sync.collection.CollectionSyncClient
import com.velnoro.p3.platform.sync.collection.logFailure

/**
 * One-time backfill of image mirror keys from the backend.
 *
 * Takes the image keys returned by [ImageDao.fileCoverKeysWithoutFileOrMirror], fetches their
 * collection entities from the backend in batches, and writes the returned `mirrorKey` together
 * with its resolved URL back onto the local rows.
 *
 * Guarded by the mirror-backfill-done flag in preferences, which is set only after every batch was
 * fetched. If [CollectionSyncClient.fetchEntities] fails on a batch, the flag stays unset and the
 * function returns, keeping whatever was applied so far; a later call runs the whole backfill
 * again and already-updated rows simply get the same values written.
 */
class MirrorBackfill(
    private val syncClient: CollectionSyncClient,
    private val imageDao: ImageDao,
    private val preferences: PreferencesRepository,
    private val urlResolver: UrlResolver,
    private val logger: Logger2,
    /**
     * Optional database. When non-null, each batch's updates run through
     * [CollectionDirtySuppressor] on it; when null, the updates run directly.
     */
    private val database: AppDatabase? = null,
    private val batchSize: Int = 500,
) {

    /**
     * Runs the backfill unless it has already completed. Returns `true` when at least one image
     * row was updated in this run, `false` otherwise (including when it was already done).
     */
    suspend fun backfill(): Boolean {
        if (preferences.isMirrorBackfillDone()) return false

        val targetKeys = imageDao.fileCoverKeysWithoutFileOrMirror()
        var totalApplied = 0

        // batchSize must be positive or chunked throws; 1200 keys at 500 give fetches of 500, 500
        // and 200, and no keys give none.
        for (chunk in targetKeys.chunked(batchSize)) {
            val keys = chunk.map { CollectionEntityKey("image", it) }
            val fetch = syncClient.fetchEntities(keys)
            fetch.fold(
                onSuccess = { response ->
                    val rewrites = response.entities
                        .filter { !it.deleted }
                        .mapNotNull { entity ->
                            val payload = runCatching {
                                // A payload that fails to decode drops just that entity; the rest
                                // of the batch still applies.
                                JsonConfig.json.decodeFromString(
                                    ImageSyncPayload.serializer(),
                                    entity.payloadJson,
                                )
                            }.getOrNull() ?: return@mapNotNull null
                            val mirrorKey = payload.mirrorKey
                            // Without a usable mirror key there is nothing to write, so the row is
                            // left for no update.
                            if (mirrorKey.isNullOrBlank()) return@mapNotNull null
                            entity.entityKey to mirrorKey
                        }
                    if (rewrites.isEmpty()) return@fold
                    // Writes one batch and counts every row that was actually updated.
                    val batch = suspend {
                        for ((entityKey, mirrorKey) in rewrites) {
                            // A null resolved URL is written as is alongside the mirror key.
                            val resolvedUrl = urlResolver.resolveUrl(mirrorKey)
                            val rows = imageDao.setMirrorForImageKey(
                                imageKey = entityKey,
                                mirrorKey = mirrorKey,
                                mirrorUrl = resolvedUrl,
                            )
                            // Only rows the update actually matched are counted; a key with no
                            // local row adds nothing.
                            if (rows > 0) totalApplied++
                        }
                    }
                    if (database != null) {
                        // All rows of the batch go through a single suppressed transaction rather than
                        // one call per row.
                        CollectionDirtySuppressor.useWriterTransaction(database) { batch() }
                    } else {
                        batch()
                    }
                },
                onFailure = { throwable ->
                    // Leave the flag unset so a later call retries the whole backfill.
                    logger.logFailure(
                        "ArtworkMirrorBackfill",
                        "fetch",
                        throwable,
                    )
                    return totalApplied > 0
                },
            )
        }

        // Reached only when no fetch failed, including when there were no target keys, so an empty
        // first run also marks the backfill done.
        preferences.setMirrorBackfillDone(true)
        if (totalApplied > 0) {
            logger.info("ArtworkMirrorBackfill") {
                "Picked up $totalApplied artwork backup copies sent before this version"
            }
        }
        // Counts only this run; rows updated by an earlier, interrupted run are not included.
        return totalApplied > 0
    }

    private companion object
}
