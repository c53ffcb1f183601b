package com.velnoro.app.domain.capture

import com.russhwolf.settings.Settings
import com.velnoro.music.platform.BuildBranch
import com.velnoro.music.platform.SettingsProvider.createSettings
import com.velnoro.music.platform.withPendingSharesPrefix
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Local storage for captured shares pending analysis.
 * Uses BuildBranch-isolated settings.
 */
class PendingShareStore(
    private val settings: Settings = createSettings(BuildBranch.withPendingSharesPrefix()),
    private val json: Json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
) : CaptureQueue {
    // Serializes each read-modify-write of the single "queue_json" entry, so two concurrent
    // enqueue calls cannot each read the old list and drop the other's entry. It guards only
    // calls made on this instance.
    private val mutex = Mutex()

    override suspend fun enqueue(pending: PendingCaptureShare) {
        mutex.withLock {
            val list = readQueue().toMutableList()
            list.add(StoredPendingShare.fromPending(pending))
            writeQueue(list)
        }
    }

    /** Snapshot of the non-blank submission IDs currently queued. */
    override suspend fun pendingIds(): Set<String> = mutex.withLock {
        readQueue().mapNotNull { it.submissionId }.filter { it.isNotBlank() }.toSet()
    }

    /**
     * Gets and clears all pending shares.
     */
    override suspend fun pending(): List<PendingCaptureShare> {
        return mutex.withLock {
            val share = readQueue().map { it.toPending() }
            // The clear happens under the same lock as the read, so a share added concurrently is
            // never removed unread.
            settings.remove("queue_json")
            share
        }
    }

    private fun readQueue(): List<StoredPendingShare> {
        val current = settings.getStringOrNull("queue_json") ?: return emptyList()
        return runCatching {
            json.decodeFromString(ListSerializer(StoredPendingShare.serializer()), current)
        }.getOrElse {
            // If the stored text is not a list of StoredPendingShare, it is read as a list of
            // StoredShare and each entry is wrapped with a null first field. If both reads fail,
            // the queue reads as empty and the next write replaces the stored text.
            runCatching {
                json.decodeFromString(ListSerializer(StoredShare.serializer()), current)
                    .map { StoredPendingShare(null, it) }
            }.getOrDefault(emptyList())
        }
    }

    private fun writeQueue(list: List<StoredPendingShare>) {
        // An empty list removes the key instead of storing "[]", so an empty queue and an absent
        // key read the same way.
        if (list.isEmpty()) {
            settings.remove("queue_json")
        } else {
            val next = json.encodeToString(
                ListSerializer(StoredPendingShare.serializer()), 
                list
            )
            settings.putString("queue_json", next)
        }
    }

}
