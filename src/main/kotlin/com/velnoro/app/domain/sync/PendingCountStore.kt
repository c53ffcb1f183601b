/*
 * Keeps each source's RememberedCounts as JSON text in the preferences store. The key is built
 * from the source's type name and id, so load, save and clear for one source always reach the same
 * entry. Decoding ignores unknown JSON keys.
 */
package com.velnoro.app.domain.sync

import com.velnoro.app.data.preferences.PreferencesDao
import com.velnoro.app.data.preferences.UserPreferenceEntity
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.p3.logging.Logger2
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** Persists [RememberedCounts] per source in the preferences store. */
class PendingCountStore(
    private val store: PreferencesDao,
) {
    suspend fun load(source: Source): RememberedCounts? {
        // A missing entry returns null. An entry that fails to decode is logged and also returns
        // null, so callers cannot tell the two apart.
        val stored = store.get(sourceKey(source)) ?: return null
        return try {
            json.decodeFromString<RememberedCounts>(stored)
        } catch (error: Exception) {
            Logger2.instance().errorWithThrowable(TAG, error) { unreadableMessage(source) }
            null
        }
    }

    suspend fun save(source: Source, remembered: RememberedCounts) {
        store.upsert(UserPreferenceEntity(sourceKey(source), json.encodeToString(remembered)))
    }

    suspend fun clear(source: Source) {
        store.delete(sourceKey(source))
    }

    /**
     * For example, type Spotify with id 42 gives "sync.pending_counts.Spotify:42".
     */
    private fun sourceKey(source: Source): String =
        "$KEY_PREFIX${source.type.name}:${source.id}"

    companion object {
        private const val TAG = "PendingCountStore"
        private const val KEY_PREFIX = "sync.pending_counts."

        private val json = Json { ignoreUnknownKeys = true }

        private fun unreadableMessage(source: Source): String =
            "Ignoring unreadable pending counts of ${source.type.name}"
    }
}
