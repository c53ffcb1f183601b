/*
 * Drains the local sync outbox to the server in batches, deleting each row once the push is
 * acknowledged and feeding status and progress to a listener. pushPending loops: loadNextBatch
 * picks rows within a count and byte budget, sendBatch posts them, and applyAcks removes the
 * matching rows and adjusts sync metadata stamps. Failures are sorted by message text: size limits
 * halve the batch, quota errors drop to single rows and then skip a blocked row, and invalid
 * payloads go through isolatePoison, which bisects the batch to dead-letter the bad rows. The
 * batch size and the skipped-row set are instance state that persists across loop passes.
 */
package com.velnoro.domain.sync.collection

import com.velnoro.p3.platform.sync.collection.CollectionSyncClient
import com.velnoro.p3.platform.sync.collection.describeFailure
import com.velnoro.p3.platform.sync.collection.logFailure
import com.velnoro.p3.api.sync.CollectionAcceptedStamp
import com.velnoro.p3.api.sync.CollectionPushRequest
import com.velnoro.p3.api.sync.CollectionPushResponse
import com.velnoro.p3.api.sync.EntityMutation
import com.velnoro.p3.api.sync.JsonComparer
import com.velnoro.data.sync.SyncPayloadNormalizer
import com.velnoro.p3.data.room.daos.OutboxDao
import com.velnoro.p3.data.room.daos.SyncDeadLetterDao
import com.velnoro.p3.data.room.daos.SyncMetaDao
import com.velnoro.p3.data.room.entities.SyncDeadLetterEntity
import com.velnoro.p3.data.room.entities.SyncOutboxEntity
import com.velnoro.p3.logging.Logger
import kotlin.time.Clock

class CollectionOutboxPusher(
    private val syncClient: CollectionSyncClient,
    private val outboxDao: OutboxDao,
    private val collectionIds: SyncLabel,
    private val logger: Logger,
    private val initialBatchSize: Int,
    private val syncMetaDao: SyncMetaDao?,
    private val deadLetterDao: SyncDeadLetterDao?,
) {
    /**
     * Outcome of one pushPending run: pushedAny is true once any batch deleted at least one outbox
     * row, and failed marks a run that stopped on an error it could not route around.
     */
    data class Result(
        val pushedAny: Boolean,
        val failed: Boolean,
    )

    /**
     * Callback sink for pushPending; reportProgress gets counts and the highest server sequence
     * after each acknowledged batch or poison isolation pass.
     */
    interface PushListener {
        suspend fun reportStatus(
            message: String,
            failed: Boolean,
        )

        suspend fun reportProgress(
            totalChanges: Int,
            highestServerSeq: Long?,
        )
    }

    /**
     * Floored at MIN_COLLECTION_OUTBOX_BATCH_SIZE, so an initialBatchSize of 10 starts at 50; the
     * quota path can still set it to 1, which lasts until resetBatchSize.
     */
    private var batchSize = initialBatchSize.coerceAtLeast(MIN_COLLECTION_OUTBOX_BATCH_SIZE)
    /**
     * Outbox ids of single rows that hit a quota error during the current run; cleared at the
     * start of every pushPending call, so they are retried next time.
     */
    private val deferredIds = mutableSetOf<Long>()

    fun getBatchSize(): Int = batchSize

    fun resetBatchSize() {
        batchSize = initialBatchSize.coerceAtLeast(MIN_COLLECTION_OUTBOX_BATCH_SIZE)
    }

    /**
     * Returns when the outbox yields no rows, when a batch deletes nothing, or on an unhandled
     * failure; every recovered failure goes round the loop again with adjusted state.
     */
    suspend fun pushPending(
        collectionId: String,
        listener: PushListener,
    ): Result {
        var pushedAny = false
        var batchNo = 0
        deferredIds.clear()

        while (true) {
            // Counted before loading so the status line shows the backlog as it was when this
            // batch was chosen.
            val pendingCount = outboxDao.count()
            val pending = loadNextBatch()
            if (pending.isEmpty()) return Result(pushedAny = pushedAny, failed = false)

            batchNo++
            listener.reportStatus(
                "batch $batchNo · size ${pending.size} · pending $pendingCount",
                failed = false,
            )
            val response =
                sendBatch(collectionId, pending).getOrElse { failure ->
                    when {
                        // Checked before the invalid-payload branches because "payload_too_large"
                        // matches both tests: a batch of 400 shrinks to 200, 100, then 50, and
                        // only at the floor does the same error fall through to poison isolation.
                        failure.isSizeLimitError() && batchSize > MIN_COLLECTION_OUTBOX_BATCH_SIZE -> {
                            batchSize = (batchSize / 2).coerceAtLeast(MIN_COLLECTION_OUTBOX_BATCH_SIZE)
                            logger.warn(TAG) { oversizedMessage() }
                            continue
                        }
                        // A quota error on a multi-row batch switches to one row per push, so the
                        // next pass can find which single row is blocked.
                        failure.isQuotaError() && pending.size > 1 -> {
                            batchSize = 1
                            continue
                        }
                        // The blocked row is skipped for the rest of this run; loadNextBatch
                        // widens its limit by one per deferred id so the batch still fills.
                        failure.isQuotaError() && pending.size == 1 -> {
                            deferredIds += pending.single().id
                            logger.warn(TAG) { quotaBlockedMessage(pending) }
                            continue
                        }
                        // Rows accepted while bisecting are reported as progress even if isolation
                        // later hard-fails.
                        failure.isPayloadInvalid() && pending.size > 1 -> {
                            val poisoned =
                                isolatePoison(
                                    collectionId = collectionId,
                                    entities = pending,
                                    error = failure,
                                )
                            pushedAny = pushedAny || poisoned.pushedAny
                            listener.reportProgress(
                                totalChanges = poisoned.acceptedCount,
                                highestServerSeq = poisoned.highestServerSeq,
                            )
                            if (poisoned.hardFailed) {
                                listener.reportStatus("push failed during poison isolation", failed = true)
                                return Result(pushedAny = pushedAny, failed = true)
                            }
                            listener.reportStatus(
                                "batch $batchNo poison isolation · remaining ${outboxDao.count()}",
                                failed = false,
                            )
                            continue
                        }
                        // A lone invalid row cannot be split further, so it is dead-lettered and
                        // removed from the outbox.
                        failure.isPayloadInvalid() && pending.size == 1 -> {
                            deadLetter(pending.single(), failure)
                            continue
                        }
                        else -> {
                            if (failure != null) {
                                logger.logFailure(TAG, "push", failure)
                            } else {
                                logger.warn(TAG) { pushFailedMessage() }
                            }
                            listener.reportStatus(
                                failure?.describeFailure() ?: "push failed",
                                failed = true,
                            )
                            return Result(pushedAny = pushedAny, failed = true)
                        }
                    }
                }

            // A zero count ends the run without the failure flag instead of sending another batch.
            val accepted = applyAcks(pending, response)
            if (accepted == 0) {
                return Result(pushedAny = pushedAny, failed = false)
            }
            pushedAny = true
            // Reports the number of rows sent, whereas the poison path reports the number actually
            // deleted.
            listener.reportProgress(
                totalChanges = pending.size,
                highestServerSeq = response.highestServerSeq,
            )
            listener.reportStatus(
                "batch $batchNo ack · remaining ${outboxDao.count()}",
                failed = false,
            )
        }
    }

    /**
     * The fetch limit is batchSize plus the deferred count, kept between 1 and 2000, so with
     * batchSize 50 and 3 deferred ids it asks for 53 and the filter drops the deferred ones.
     */
    private suspend fun loadNextBatch(): List<SyncOutboxEntity> {
        val fetched =
            outboxDao.nextBatch(
                limit =
                    (batchSize + deferredIds.size)
                        .coerceAtLeast(1)
                        .coerceAtMost(MAX_COLLECTION_MUTATIONS_PER_PUSH),
            ).filterNot { it.id in deferredIds }
        if (fetched.isEmpty()) return emptyList()

        // Always take at least one row, then stop before the byte budget is exceeded.
        var totalBytes = 0L
        val selected = mutableListOf<SyncOutboxEntity>()
        for (entity in fetched) {
            val rowBytes =
                JsonComparer.utf8Length(
                    entity.entityType,
                    entity.entityKey,
                    entity.payloadJson,
                )
            // Rows of 3 MB then 2 MB give 5 MB against the 4 MiB budget, so only the first is
            // sent; a single row over the budget is still sent alone, letting the server reject
            // it.
            if (selected.isNotEmpty() && totalBytes + rowBytes > MAX_COLLECTION_PUSH_BYTES) break
            selected += entity
            totalBytes += rowBytes
        }
        return selected
    }

    // Splits a rejected batch in halves until the unpushable rows are found and dead-lettered.
    private suspend fun isolatePoison(
        collectionId: String,
        entities: List<SyncOutboxEntity>,
        error: Throwable?,
    ): PoisonOutcome {
        // A caller-supplied error means this batch has already been rejected, so it is not resent;
        // recursive calls pass null, so each half gets its own push.
        if (entities.isEmpty()) return PoisonOutcome()

        val failure =
            error ?: run {
                val response = sendBatch(collectionId, entities).getOrElse { failure ->
                    failure
                }
                // getOrElse yields either the response or the throwable, so the type check decides
                // whether this sub-batch succeeded or needs further splitting.
                if (response !is CollectionPushResponse) {
                    val throwable = response as? Throwable
                    if (throwable != null) {
                        if (!throwable.isPayloadInvalid()) {
                            logger.logFailure(TAG, "push", throwable)
                            return PoisonOutcome(hardFailed = true)
                        }
                        throwable
                    } else {
                        return PoisonOutcome()
                    }
                } else {
                    // A half that the server accepts is acknowledged here and needs no further
                    // splitting.
                    val accepted = applyAcks(entities, response)
                    return PoisonOutcome(
                        pushedAny = accepted > 0,
                        acceptedCount = accepted,
                        highestServerSeq = response.highestServerSeq,
                    )
                }
            }

        // Any error other than an invalid payload, such as a network failure, aborts isolation so
        // the remaining rows stay queued.
        if (!failure.isPayloadInvalid()) {
            if (failure != null) {
                logger.logFailure(TAG, "push", failure)
            } else {
                logger.warn(TAG) { poisonIsolationMessage() }
            }
            return PoisonOutcome(hardFailed = true)
        }

        if (entities.size == 1) {
            deadLetter(entities.single(), failure)
            return PoisonOutcome()
        }

        // With 8 rows and one bad row, the halves are 4 and 4; the good half is pushed, the bad
        // half splits to 2 and 2, then 1 and 1, and only the bad row is dead-lettered.
        val midpoint = entities.size / 2
        val left =
            isolatePoison(
                collectionId = collectionId,
                entities = entities.subList(0, midpoint),
                error = null,
            )
        // A hard failure in the left half returns before the right half is sent.
        if (left.hardFailed) return left

        val right =
            isolatePoison(
                collectionId = collectionId,
                entities = entities.subList(midpoint, entities.size),
                error = null,
            )
        return PoisonOutcome(
            pushedAny = left.pushedAny || right.pushedAny,
            acceptedCount = left.acceptedCount + right.acceptedCount,
            hardFailed = left.hardFailed || right.hardFailed,
            highestServerSeq = listOfNotNull(left.highestServerSeq, right.highestServerSeq).maxOrNull(),
        )
    }

    private suspend fun sendBatch(
        collectionId: String,
        entities: List<SyncOutboxEntity>,
    ) = syncClient.pushChanges(
            CollectionPushRequest(
                deviceId = collectionIds.label,
                deviceName = collectionIds.detail,
                mutations =
                    entities.map { entity ->
                        EntityMutation(
                            entityType = entity.entityType,
                            entityKey = entity.entityKey,
                            payloadJson = entity.payloadJson,
                            deleted = entity.deleted,
                            updatedAtMs = entity.updatedAtMs,
                        )
                    },
            ),
        )

    /**
     * deleteByIdAndStamp removes a row only while its id, stamp, payload and deleted flag still
     * match, so a row edited locally during the push stays queued and the returned count can be
     * below the batch size.
     */
    private suspend fun applyAcks(
        entities: List<SyncOutboxEntity>,
        response: CollectionPushResponse,
    ): Int {
        val deleted =
            entities.sumOf { entity ->
                outboxDao.deleteByIdAndStamp(entity.id, entity.updatedAtMs, entity.payloadJson, entity.deleted)
            }
        if (deleted == 0) return 0
        recordAcceptedStamps(
            response.accepted,
            entities.associate { entity ->
                (entity.entityType to entity.entityKey) to
                    if (entity.deleted) {
                        null
                    } else {
                        SyncPayloadNormalizer.normalizePayload(entity.entityType, entity.payloadJson)
                    }
            },
        )
        return deleted
    }

    /**
     * Without a SyncMetaDao nothing is adjusted, and stamps for entities with no metadata row are
     * ignored.
     */
    private suspend fun recordAcceptedStamps(
        accepted: List<CollectionAcceptedStamp>,
        hashesByEntity: Map<Pair<String, String>, String?>,
    ) {
        val metaDao = syncMetaDao ?: return
        for (stamp in accepted) {
            val current = metaDao.find(stamp.entityType, stamp.entityKey) ?: continue
            val pushedPayloadHash = hashesByEntity[stamp.entityType to stamp.entityKey]
            // Lowers the local stamp only when the stored payloadHash equals what was pushed:
            // stored 2000 with accepted 1500 and the same hash becomes 1500, while a differing
            // hash means a newer local change that is left alone.
            if (current.payloadHash == pushedPayloadHash && current.updatedAtMs > stamp.updatedAtMs) {
                metaDao.upsert(current.copy(updatedAtMs = stamp.updatedAtMs))
            }
        }
    }

    /**
     * Records the row in the dead-letter table when that DAO is present, then removes it from the
     * outbox under the same stamp match as acknowledgement, so a row changed meanwhile survives.
     */
    private suspend fun deadLetter(
        entity: SyncOutboxEntity,
        error: Throwable?,
    ) {
        val reason = error?.describeFailure() ?: "invalid_payload"
        logger.error(TAG) { deadLetterMessage(entity, reason) }
        deadLetterDao?.upsert(
            SyncDeadLetterEntity(
                entityType = entity.entityType,
                entityKey = entity.entityKey,
                payloadHash =
                    if (entity.deleted) {
                        null
                    } else {
                        SyncPayloadNormalizer.normalizePayload(entity.entityType, entity.payloadJson)
                    },
                reason = reason,
                failedAtMs = Clock.System.now().toEpochMilliseconds(),
            ),
        )
        outboxDao.deleteByIdAndStamp(entity.id, entity.updatedAtMs, entity.payloadJson, entity.deleted)
    }

    private companion object {
        private const val TAG = "CollectionOutboxPusher"
        private const val MIN_COLLECTION_OUTBOX_BATCH_SIZE = 50
        private const val MAX_COLLECTION_MUTATIONS_PER_PUSH = 2000
        private const val MAX_COLLECTION_PUSH_BYTES = 4_194_304L
    }

    /**
     * Matches on message text only; a null throwable or null message becomes an empty string and
     * matches nothing, and "413" matches anywhere in the text.
     */
    private fun Throwable?.isSizeLimitError(): Boolean {
        val message = this?.message.orEmpty()
        return message.contains("too many mutations", ignoreCase = true) ||
            message.contains("limit_exceeded", ignoreCase = true) ||
            message.contains("too large", ignoreCase = true) ||
            message.contains("payload_too_large", ignoreCase = true) ||
            message.contains("413") ||
            message.contains("PayloadTooLarge", ignoreCase = true)
    }

    /**
     * Shares "payload_too_large" with isSizeLimitError, so the branch order in pushPending decides
     * which handling that message gets.
     */
    private fun Throwable?.isPayloadInvalid(): Boolean {
        val message = this?.message.orEmpty()
        return message.contains("payload_too_large", ignoreCase = true) ||
            message.contains("payloadJson is too large", ignoreCase = true) ||
            message.contains("invalid_payload", ignoreCase = true) ||
            message.contains("entity_key_too_long", ignoreCase = true) ||
            message.contains("entityKey is too long", ignoreCase = true) ||
            message.contains("bad_request", ignoreCase = true)
    }

    private fun Throwable?.isQuotaError(): Boolean {
        val message = this?.message.orEmpty()
        return message.contains("quota_exceeded", ignoreCase = true) ||
            message.contains("storage quota exceeded", ignoreCase = true)
    }

    /**
     * The defaults describe a pass that pushed nothing and did not fail, which is what empty input
     * and a dead-lettered single row return.
     */
    private data class PoisonOutcome(
        val pushedAny: Boolean = false,
        val acceptedCount: Int = 0,
        val hardFailed: Boolean = false,
        val highestServerSeq: Long? = null,
    )

    private fun oversizedMessage(): String = "Collection sync push oversized; retrying at batch=$batchSize"

    private fun quotaBlockedMessage(entities: List<SyncOutboxEntity>): String = "Collection sync deferred quota-blocked outbox row ${entities.single().entityType}/${entities.single().entityKey}"

    private fun pushFailedMessage(): String = "Collection sync push failed; retaining outbox for retry"

    private fun poisonIsolationMessage(): String = "Collection sync push failed during poison isolation; retaining outbox for retry"

    private fun deadLetterMessage(
        entity: SyncOutboxEntity,
        reason: String,
    ): String = "Collection sync dead-lettered unpushable outbox row ${entity.entityType}/${entity.entityKey}: $reason"
}
