package com.velnoro.domain.sharedplaylist

import com.velnoro.app.data.preferences.PreferencesDao
import com.velnoro.app.data.preferences.UserPreferenceEntity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Per-playlist-id shared-playlist state kept in the preferences store.
 * Each playlist lives at `shared_playlist.state.<playlistId>`; [loadAll]
 * enumerates them once and maps.
 *
 * The in-memory cache ([state]) is replaced on every write; the
 * preferences store is the persistence layer.
 *
 * Thread safety: every mutation routes through [mutex].
 */
class SharedPlaylistStore(private val prefs: PreferencesDao) {
    private val mutex = Mutex()
    private val mutableState = MutableStateFlow<Map<String, SharedPlaylistLocalState>>(emptyMap())
    val state: StateFlow<Map<String, SharedPlaylistLocalState>> = mutableState.asStateFlow()

    private var loaded = false

    private companion object {
        private val json = Json {
            // Rows with fields this class lacks still decode instead of being skipped.
            ignoreUnknownKeys = true
            encodeDefaults = true
        }
    }

    suspend fun loadAll(): Map<String, SharedPlaylistLocalState> =
        mutex.withLock {
            if (!loaded) {
                val rows = prefs.getByPrefix("shared_playlist.state.")
                // Rows that fail to decode are skipped.
                val states = rows.mapNotNull {
                    runCatching { json.decodeFromString<SharedPlaylistLocalState>(it.value) }.getOrNull()
                }
                // Entries are keyed by the decoded playlistId, not the row key; when two rows
                // share an id, the last one wins.
                mutableState.value = states.associateBy { it.playlistId }
                // After the first load, later calls return the cache and never reread the
                // preferences store.
                loaded = true
            }
            mutableState.value
        }

    suspend fun getPlaylist(playlistId: String): SharedPlaylistLocalState? =
        loadAll()[playlistId]

    suspend fun save(local: SharedPlaylistLocalState) {
        // Make sure the cache is populated before it gets updated.
        loadAll()
        // Mutex is not reentrant, so loadAll runs before taking the lock; calling it inside
        // withLock would suspend forever.
        mutex.withLock {
            prefs.upsert(
                UserPreferenceEntity(
                    toStorageKey(local.playlistId),
                    json.encodeToString(SharedPlaylistLocalState.serializer(), local)
                )
            )
            mutableState.value = mutableState.value + (local.playlistId to local)
        }
    }

    suspend fun remove(playlistId: String) {
        // Make sure the cache is populated before it gets updated.
        loadAll()
        mutex.withLock {
            prefs.delete(toStorageKey(playlistId))
            // Removing an unknown id leaves the map unchanged.
            mutableState.value = mutableState.value - playlistId
        }
    }

    /**
     * Must match the prefix read in loadAll; "abc" maps to "shared_playlist.state.abc".
     */
    private fun toStorageKey(playlistId: String): String = "shared_playlist.state.$playlistId"
}
