/*
 * Keeps a list of ignored sync changes as one JSON array string in preferences, and each change
 * rereads and rewrites the whole array. load splits the stored array into decoded entries and raw
 * elements that failed to decode. add and removeByIds change only the decoded list and pass both
 * parts to save. Observers load the full list again each time the preferences update flow emits.
 */
package com.velnoro.domain.sync.review

import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.p3.logging.Logger2
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonArray

class IgnoredSyncChangeStore(
    private val preferences: PreferencesRepository,
) {

    /**
     * Tolerant reader. A stored value that is not a JSON array is treated as empty.
     *
     * Individually corrupt entries are skipped and written back unchanged (never compacted away),
     * so a single bad array element cannot block the rest of the list from loading.
     */
    fun getAll(): List<IgnoredSyncChange> = load().entries

    fun getBySourceType(sourceType: SourceType): List<IgnoredSyncChange> {
        return getAll().filter { it.sourceType == sourceType }
    }

    fun observeAll(): Flow<List<IgnoredSyncChange>> {
        // The value the update flow emits is ignored, and each emission triggers a fresh load.
        // distinctUntilChanged drops results equal to the previous list.
        return preferences.ignoredSyncChangesUpdates().map { getAll() }.distinctUntilChanged()
    }

    fun observeBySourceType(sourceType: SourceType): Flow<List<IgnoredSyncChange>> {
        // The second distinctUntilChanged hides updates that changed only other source types.
        return observeAll()
            .map { changes -> changes.filter { it.sourceType == sourceType } }
            .distinctUntilChanged()
    }

    fun add(changes: Collection<IgnoredSyncChange>) {
        if (changes.isEmpty()) {
            return
        }
        val current = load()
        // The set is mutable because the filter below adds to it, and add returns false for an id
        // it already holds. For example, stored [a] and input [b, a, b] appends only [b].
        val existingIds = current.entries.mapTo(mutableSetOf()) { it.id }
        // Preserves input order and skips ids already stored or repeated in the input;
        // the new entries land at the end.
        val newEntries = changes.filter { existingIds.add(it.id) }
        // Nothing is written when every id was already present.
        if (newEntries.isEmpty()) {
            return
        }
        save(current.copy(entries = current.entries + newEntries))
    }

    fun removeByIds(ids: Collection<String>) {
        if (ids.isEmpty()) {
            return
        }
        val current = load()
        val remaining = current.entries.filterNot { it.id in ids }
        // Equal sizes mean no id matched, so the write is skipped.
        if (remaining.size == current.entries.size) {
            return
        }
        save(current.copy(entries = remaining))
    }

    private fun load(): Stored {
        val raw = preferences.getIgnoredSyncChangesJson()
        // A null or blank value reads as empty without logging.
        if (raw.isNullOrBlank()) {
            return Stored(emptyList(), emptyList())
        }
        val array: JsonArray = try {
            json.parseToJsonElement(raw).jsonArray
        } catch (e: Exception) {
            Logger2.instance().errorWithThrowable("IgnoredSyncChangeStore", e) { "Ignore list is not a JSON array; treating it as empty" }
            return Stored(emptyList(), emptyList())
        }
        val entries = mutableListOf<IgnoredSyncChange>()
        val unreadable = mutableListOf<JsonElement>()
        for (element in array) {
            try {
                entries.add(json.decodeFromJsonElement<IgnoredSyncChange>(element))
            } catch (e: Exception) {
                // A bad element is kept raw and not logged, so save can write it back.
                unreadable.add(element)
            }
        }
        return Stored(entries, unreadable)
    }

    private fun save(stored: Stored) {
        // An empty store clears the preference to null instead of writing an empty array, and load
        // reads that back as empty.
        if (stored.entries.isEmpty() && stored.unreadable.isEmpty()) {
            preferences.setIgnoredSyncChangesJson(null)
            return
        }
        // Unreadable elements are written back unchanged, after the readable entries.
        val encoded = stored.entries.map { json.encodeToJsonElement(it) } + stored.unreadable
        preferences.setIgnoredSyncChangesJson(JsonArray(encoded).toString())
    }

    private data class Stored(
        val entries: List<IgnoredSyncChange>,
        val unreadable: List<JsonElement>,
    )

    private companion object {
        /**
         * Extra fields in a stored entry are ignored, so that entry still decodes and does not end
         * up unreadable.
         */
        val json = Json {
            ignoreUnknownKeys = true
        }
    }
}
