/*
 * Keeps a set of source ids in one preference entry, stored as a sorted, comma-separated string.
 * Adds and removals read the stored set, change it and write it back while holding a mutex. Reads
 * go through the same parser, and the flow watches the same key, emitting the parsed set only when
 * it changes.
 */
package com.velnoro.data.sync

import com.velnoro.app.data.preferences.PreferencesDao
import com.velnoro.app.data.preferences.UserPreferenceEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SyncedSourcesStore(
    private val preferences: PreferencesDao,
) {
    /**
     * Serialises each read-modify-write, so two concurrent calls on this store cannot overwrite
     * each other's change.
     */
    private val mutex = Mutex()

    suspend fun addSourceAwaitingRemoval(sourceId: Long) {
        mutex.withLock {
            val sources = loadStoredSources()
            // The write is skipped when the id is already present, which avoids an upsert that
            // changes nothing.
            if (sourceId !in sources) {
                saveSources(sources + sourceId)
            }
        }
    }

    suspend fun removeSourceAwaitingRemoval(sourceId: Long) {
        mutex.withLock {
            val sources = loadStoredSources()
            if (sourceId in sources) {
                saveSources(sources - sourceId)
            }
        }
    }

    suspend fun readAwaitingRemovals(): Set<Long> = mutex.withLock {
        loadStoredSources()
    }

    /**
     * Reads without the mutex, and only parsed sets that differ are emitted.
     */
    val awaitingRemovals: Flow<Set<Long>>
        get() = preferences
            .observe(SYNCED_SOURCES_BEFORE_LOCAL_REMOVAL)
            .map { it.parseSources() }
            .distinctUntilChanged()

    private suspend fun loadStoredSources(): Set<Long> =
        preferences.get(SYNCED_SOURCES_BEFORE_LOCAL_REMOVAL).parseSources()

    // Stored as a sorted, comma-separated list; an empty set removes the entry.
    private suspend fun saveSources(sources: Set<Long>) {
        if (sources.isEmpty()) {
            preferences.delete(SYNCED_SOURCES_BEFORE_LOCAL_REMOVAL)
        } else {
            preferences.upsert(
                UserPreferenceEntity(
                    key = SYNCED_SOURCES_BEFORE_LOCAL_REMOVAL,
                    value = sources.sorted().joinToString(","),
                ),
            )
        }
    }

    /**
     * A null or blank value gives an empty set, and pieces that are not valid longs are dropped,
     * so "5, x,2" yields {5, 2}.
     */
    private fun String?.parseSources(): Set<Long> = this
        .orEmpty()
        .split(',')
        .mapNotNullTo(mutableSetOf()) { it.trim().toLongOrNull() }

    private companion object {
        private const val SYNCED_SOURCES_BEFORE_LOCAL_REMOVAL =
            "collection_backup.synced_sources_awaiting_removals"
    }
}
