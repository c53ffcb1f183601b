package com.velnoro.data.sync

import com.velnoro.p3.api.sync.SyncKeys
import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.domain.merge.ListMerger
import com.velnoro.domain.merge.StringSetStore
import kotlin.time.Clock
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Persists "do not merge" pairs as **sync-portable** keys.
 *
 * Local Room PKs ([SourceInstanceEntity.id]) are device-specific, while a local
 * pair part is `tagSource:instanceId:tagIdAtSource`. So pairs are stored with
 * each part resolved through the instance's `syncKey`, and translated back to
 * local ids on [loadKeys].
 */
class SyncKeyManager(
    private val preferences: PreferencesRepository,
    private val dao: SourceInstanceDao,
    private val fallbackResolver: SyncKeyDeriver,
    private val clock: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) : StringSetStore {

    // Serialises the read-modify-write of stored keys and pairs across concurrent calls.
    private val mutex = Mutex()

    // Reconciling first means newly resolvable legacy keys are read through their portable
    // entries. Kept pairs whose instances are absent here are left out but stay stored.
    override suspend fun loadKeys(): Set<String> = mutex.withLock {
        reconcile()
        val out = mutableSetOf<String>()
        for (key in SyncEntryMerger.keptPairs(preferences.storedPairs())) {
            lookupKey(key)?.let(out::add)
        }
        preferences.storedKeys() + out
    }

    // Kept pairs are recorded as dropped, stamped after their latest entry; legacy keys are emptied.
    override suspend fun clear(): Unit = mutex.withLock {
        reconcile()
        recordKeys(SyncEntryMerger.keptPairs(preferences.storedPairs()), kept = false)
        preferences.saveKeys(emptySet())
    }

    override suspend fun addKeys(keys: Collection<String>): Unit = mutex.withLock {
        val (resolved, unresolved) = findMergePairs(keys)
        recordKeys(resolved, kept = true)
        if (unresolved.isNotEmpty()) {
            // Legacy local pairs are kept so a later reconcile can migrate them once their
            // instances gain a syncKey.
            preferences.saveKeys(preferences.storedKeys() + unresolved)
        }
    }

    override suspend fun removeKeys(keys: Collection<String>): Unit = mutex.withLock {
        recordKeys(findMergePairs(keys).first, kept = false)
        // Drop any unresolved (local-PK) legacy pairs the caller may be clearing.
        val legacy = ListMerger.pairKeys(keys)
        val stored = preferences.storedKeys()
        // Saves only when a stored legacy key actually matches.
        if (stored.any { it in legacy }) preferences.saveKeys(stored - legacy)
    }

    /**
     * Saves one entry per pair, stamped at `max(clock, prior+1)` so a local
     * action is ordered after the pair's latest known entry.
     */
    private fun recordKeys(keys: Set<String>, kept: Boolean) {
        if (keys.isEmpty()) return
        val latest = SyncEntryMerger.latestStamps(preferences.storedPairs())
        val now = clock()
        preferences.savePairs(keys.mapTo(LinkedHashSet()) { key ->
            val at = maxOf<Long>(now, (latest[key] ?: Long.MIN_VALUE) + 1L)
            SyncEntryMerger.encodePair(key, at, kept)
        })
    }

    /**
     * Resolves [keys] pairwise. A pair whose parts both resolve to portable
     * syncKey forms is returned in the first set; otherwise it is returned in
     * the unresolved set to keep as a legacy single-entry.
     */
    private suspend fun findMergePairs(keys: Collection<String>): Pair<Set<String>, Set<String>> {
        // Duplicates are removed first so a key is never paired with itself.
        val list = keys.distinct()
        val resolved = list.associateWith { resolveInstance(it) } // null = unresolvable
        val merge = mutableSetOf<String>()
        val unresolved = mutableSetOf<String>()
        // Every unordered pair is produced once, so 3 keys give 3 pairs. If either part cannot be
        // resolved, the pair stays in local form.
        for (i in list.indices) for (j in i + 1 until list.size) {
            val ia = resolved.getValue(list[i])
            val ib = resolved.getValue(list[j])
            if (ia != null && ib != null) merge.add(KeyCodec.joinKeys(ia, ib))
            else unresolved.add(ListMerger.pairKey(list[i], list[j]))
        }
        return merge to unresolved
    }

    /**
     * Re-encodes every *resolvable* stored legacy key in portable (syncKey)
     * form and removes it from the legacy keys. Keys whose parts cannot be
     * resolved to a syncKey are kept as legacy keys.
     */
    private suspend fun reconcile() {
        val stored = preferences.storedKeys()
        if (stored.isEmpty()) return
        val migrated = LinkedHashMap<String, String>() // storedKey -> portable key
        for (oldKey in stored) {
            val parts = KeyCodec.splitKey(oldKey) ?: continue
            val a = resolveInstance(parts.first) ?: continue
            val b = resolveInstance(parts.second) ?: continue
            migrated[oldKey] = KeyCodec.joinKeys(a, b)
        }
        if (migrated.isEmpty()) return
        // Write the portable forms back as kept entries stamped 0.
        preferences.savePairs(migrated.values.mapTo(LinkedHashSet()) { SyncEntryMerger.encodePair(it, 0L, true) })
        // Only migrated keys are removed; unresolvable ones remain as legacy keys.
        preferences.saveKeys(stored - migrated.keys)
    }

    /**
     * Resolves a local part key (`tagSource:instanceId:tagIdAtSource`) to its
     * portable form built from the instance's syncKey. Returns null if the key
     * is malformed, the instance is unknown or it has no syncKey.
     */
    private suspend fun resolveInstance(instanceKey: String): String? {
        // The limit of 3 keeps any colons inside tagIdAtSource in the third part.
        val p = instanceKey.split(':', limit = 3)
        if (p.size != 3) return null
        val instanceId = p[1].toLongOrNull() ?: return null
        val instance = dao.getById(instanceId) ?: return null
        val syncKey = syncKeyOf(instance) ?: return null
        // Any exception from buildTagKey makes the part unresolvable.
        return runCatching { SyncKeys.buildTagKey(p[0], syncKey, p[2]) }.getOrNull()
    }

    /**
     * The portable identity of [instance]: the persisted
     * [SourceInstanceEntity.syncKey] when not blank; otherwise the key derived by
     * [fallbackResolver]; otherwise the literal `Tangle` for the Tangle instance.
     */
    private fun syncKeyOf(instance: SourceInstanceEntity): String? {
        val derived = instance.syncKey.ifBlank { null }
            ?: fallbackResolver.buildSyncKey(instance)
        return derived ?: if (instance.type == SourceTypeEntity.Tangle) "Tangle" else null
    }

    /**
     * Resolves a portable pair key back to a local key
     * `tagSource:instanceId:tagIdAtSource` by finding the source instance whose
     * syncKey matches each part; the literal `Tangle` key matches the first
     * Tangle instance. Returns null if either instance is not present on this
     * device.
     */
    private suspend fun lookupKey(portableKey: String): String? {
        // This splits on the same separator that joinKeys uses.
        val parts = portableKey.split("\u0002")
        if (parts.size != 2) return null
        val locals = parts.map { part ->
            val parsed = runCatching { SyncKeys.parseTagKey(part) }.getOrNull() ?: return null
            // The Tangle instance is used only when the part's syncKey is the literal "Tangle",
            // matching syncKeyOf.
            val instance = dao.getBySyncKey(parsed.instanceSyncKey)
                ?: dao.getByType(SourceTypeEntity.Tangle).firstOrNull()
                    ?.takeIf { parsed.instanceSyncKey == "Tangle" }
                ?: return null
            "${parsed.tagSource}:${instance.id}:${parsed.tagIdAtSource}"
        }
        return ListMerger.pairKey(locals[0], locals[1])
    }

    private companion object KeyCodec {
        /** Splits a combined key into its two parts. */
        fun splitKey(key: String): Pair<String, String>? {
            val parts = key.split(ENTRY_PATTERN)
            return if (parts.size == 2) parts[0] to parts[1] else null
        }

        /** Order-independent join of two part keys into a combined key. */
        fun joinKeys(a: String, b: String): String =
            listOf(a, b).sorted().joinToString("\u0002")

        /**
         * Splits only on a '|' that starts a second `tagSource:instanceId:` part, so a '|' inside
         * a tag id is kept. For example, "a:1:x|y|b:2:z" gives "a:1:x|y" and "b:2:z".
         */
        val ENTRY_PATTERN = Regex("\\|(?=[A-Za-z0-9_]+:-?\\d+:)")
    }
}
