/*
 * Deduplicates observation deliveries by fingerprint, using both an in-memory set of claimed
 * fingerprints and persisted receipt rows. filterUnseen, under a mutex, drops fingerprints that
 * are already claimed in memory or stored as receipts, and claims the rest. Each returned claim
 * must then go either to insertReceipts, which persists it, or to removeUncancellable, which
 * abandons it. Both release the in-memory claim, so two concurrent callers cannot claim the same
 * fingerprint while one claim is in flight.
 */
package com.velnoro.p3.platform.matchcache

import com.velnoro.p3.data.room.daos.ObservationDeliveryReceiptDao
import com.velnoro.p3.data.room.entities.ObservationDeliveryReceiptEntity
import kotlin.time.Clock
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class ObservationReceiptCache(
    private val receiptDao: ObservationDeliveryReceiptDao,
    private val clock: Clock
) {
    private val mutex = Mutex()
    private val seenFingerprints = linkedSetOf<String>()

    suspend fun filterUnseen(
        fingerprints: Collection<ObservationFingerprint>
    ): ObservationDedupeClaim {
        mutex.withLock {
            // Keeps only the first entry for each repeated fingerprint string, then skips any
            // fingerprint another caller has claimed but not yet released.
            val candidates = fingerprints
                .distinctBy { it.fingerprint }
                .filterNot { seenFingerprints.contains(it.fingerprint) }

            val existing = buildSet {
                // Queries existing receipts in chunks so that each DAO call binds a bounded number
                // of SQLite parameters.
                candidates
                    .map { it.fingerprint }
                    .chunked(SQLITE_DEFAULT_VARIABLE_CHUNK_SIZE)
                    .forEach { chunk -> addAll(receiptDao.existingFingerprints(chunk)) }
            }

            val unseen = candidates.filterNot { existing.contains(it.fingerprint) }
            seenFingerprints += unseen.map { it.fingerprint }
            return ObservationDedupeClaim(unseen)
        }
    }

    suspend fun insertReceipts(claim: ObservationDedupeClaim) {
        if (claim.fingerprints.isEmpty()) return
        // Runs even if the caller is cancelled, so the receipt write is still attempted and the
        // claim is released from memory.
        withContext(NonCancellable) {
            try {
                val receivedAt = clock.now().toEpochMilliseconds()
                receiptDao.insertIgnoringConflicts(
                    claim.fingerprints.map { fingerprint ->
                        ObservationDeliveryReceiptEntity(
                            fingerprint = fingerprint.fingerprint,
                            namespace = fingerprint.namespace,
                            acknowledgedAtMs = receivedAt
                        )
                    }
                )
            } finally {
                // If the insert fails, these fingerprints become claimable again; if it succeeds,
                // the stored receipts now filter them out.
                forgetClaim(claim)
            }
        }
    }

    suspend fun removeUncancellable(claim: ObservationDedupeClaim) {
        if (claim.fingerprints.isEmpty()) return
        withContext(NonCancellable) {
            forgetClaim(claim)
        }
    }

    // Drops the claim's fingerprints from the in-memory set of pending ones.
    private suspend fun forgetClaim(claim: ObservationDedupeClaim) {
        mutex.withLock {
            seenFingerprints.removeAll(claim.fingerprints.map { it.fingerprint }.toSet())
        }
    }

    companion object {
        private const val SQLITE_DEFAULT_VARIABLE_CHUNK_SIZE = 900
    }
}
