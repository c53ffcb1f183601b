package com.velnoro.app.data.preferences

import com.russhwolf.settings.Settings
import com.velnoro.data.sync.RoamingPreferenceCatalog
import com.velnoro.data.sync.SyncEntryMerger
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.platform.subsonic.SubsonicCredentials
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.concurrent.atomic.AtomicBoolean

class SettingsPreferencesRepository(
    private val settings: Settings,
    private val payloadSender: RoamingPreferenceCatalog.PreferencePushListener
) : PreferencesRepository {

    // While set, changes only bump the counter and are not pushed to sync.
    @Volatile
    private var suppressSyncPush: Boolean = false

    // Spin lock guarding writes of the kept-separate list pairs.
    private val pairSetLock: AtomicBoolean = AtomicBoolean(false)

    private val changeCounter: MutableStateFlow<Long> = MutableStateFlow(0L)

    private val subsonicState: MutableStateFlow<SubsonicCredentials?> = MutableStateFlow(null)

    /**
     * The initial value is read from settings on first access, not at construction.
     */
    private val pendingChangesState: MutableStateFlow<String?> by lazy {
        MutableStateFlow(settings.getStringOrNull(KEY_PENDING_CHANGES))
    }

    private val musicServersState: MutableStateFlow<String?> by lazy {
        MutableStateFlow(settings.getStringOrNull(KEY_MUSIC_SERVERS_JSON))
    }

    private val liveSyncFileSourceIdsState: MutableStateFlow<Set<Long>> = MutableStateFlow(emptySet())

    // Read/write sidebar pinned row IDs.
    override val pinnedSidebarItemIds: List<String>
        get() = settings.getStringOrNull(KEY_SIDEBAR_PINNED_ITEMS)
            ?.split('\n')
            ?.map { it.trim() }
            ?.filter { it.isNotBlank() }
            ?.distinct()
            ?: emptyList()

    override fun setSidebarPinnedItemIds(ids: List<String>) {
        // Order of first appearance is kept and duplicates are dropped after trimming: [" x", "y",
        // "x"] is stored as "x\ny".
        val normalized = ids.map { it.trim() }.filter { it.isNotBlank() }.distinct()
        // An empty list removes the key rather than storing an empty string, so the getter falls
        // back to emptyList().
        if (normalized.isEmpty()) {
            settings.remove(KEY_SIDEBAR_PINNED_ITEMS)
        } else {
            settings.putString(KEY_SIDEBAR_PINNED_ITEMS, normalized.joinToString("\n"))
        }
        publishChange("sidebarPinnedItemIds")
    }

    /** Re-publishes every roaming preference whose stored payload is present and not blank. */
    private fun syncAllRoamingPreferences() {
        RoamingPreferenceCatalog.clearableKeys().forEach { key ->
            val payload = RoamingPreferenceCatalog.findPayload(key, this)
            if (payload != null && !RoamingPreferenceCatalog.isBlankPayload(payload)) {
                publishChange(key)
            }
        }
    }

    /**
     * Bumps the [changeCounter] so subscribers re-read the preferences, and, unless
     * [suppressSyncPush] is set, pushes the current payload of [key] through [payloadSender]
     * when the catalog marks that key as syncable.
     */
    private fun publishChange(key: String) {
        // The counter is bumped even while suppressSyncPush is set or the key is not syncable, so
        // local subscribers still re-read.
        changeCounter.value = changeCounter.value + 1
        if (suppressSyncPush || !RoamingPreferenceCatalog.isSyncable(key)) return
        RoamingPreferenceCatalog.findPayload(key, this)?.let(payloadSender::pushPayload)
    }

    override val seededExampleSavedFilterIds: Set<String>
        get() = settings.getStringOrNull(KEY_SEEDED_EXAMPLE_SAVED_FILTER_IDS)
            ?.split('|')
            ?.map { it.trim() }
            ?.filter { it.isNotBlank() }
            ?.toSet()
            ?: emptySet()

    override fun setSeededExampleSavedFilterIds(ids: Set<String>) {
        val normalized = ids
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
        if (normalized.isEmpty()) {
            settings.remove(KEY_SEEDED_EXAMPLE_SAVED_FILTER_IDS)
        } else {
            // Sorting makes the stored string independent of set iteration order: {"b", " a"} is
            // stored as "a|b".
            settings.putString(
                KEY_SEEDED_EXAMPLE_SAVED_FILTER_IDS,
                normalized.sorted().joinToString("|")
            )
        }
        publishChange("seededExampleSavedFilterIds")
    }

    override val mediaPublicBaseUrl: String
        get() = settings.getStringOrNull(KEY_MEDIA_PUBLIC_BASE_URL).orEmpty()

    override val combineSuggestionKeptSeparatePairs: Set<String>
        get() = combineSuggestionPairSet(KEY_COMBINE_KEPT_SEPARATE_PAIRS)

    override fun setCombineSuggestionKeptSeparatePairs(pairs: Set<String>) {
        setCombineSuggestionPairSet(KEY_COMBINE_KEPT_SEPARATE_PAIRS, pairs)
    }

    override val combineSuggestionKeptSeparateListPairs: Set<String>
        get() = combineSuggestionPairSet(KEY_COMBINE_KEPT_SEPARATE_LIST_PAIRS)

    override fun setCombineSuggestionKeptSeparateListPairs(pairs: Set<String>) {
        // The same lock is taken here, so a plain set and a merge on the list pairs never
        // interleave their writes.
        while (!pairSetLock.compareAndSet(false, true)) {
            // spin until the lock is free
        }
        try {
            setCombineSuggestionPairSet(KEY_COMBINE_KEPT_SEPARATE_LIST_PAIRS, pairs)
        } finally {
            pairSetLock.set(false)
        }
        publishChange("combineSuggestionKeptSeparatePairs")
    }

    /** Merges [pairs] into the stored list pairs and publishes only if the stored set changed. */
    override fun mergeCombineSuggestionKeptSeparateListPairs(pairs: Set<String>) {
        // The lock spans the read, merge and write, so two concurrent merges cannot both read the
        // same old set and drop each other's entries.
        while (!pairSetLock.compareAndSet(false, true)) {
            // spin until the lock is free
        }
        val changed = try {
            val current = combineSuggestionKeptSeparateListPairs
            val merged = SyncEntryMerger.merge(current, pairs)
            // Set equality ignores order, so merging pairs that are all already stored leaves the
            // key untouched and publishes nothing.
            val isChanged = merged != current
            if (isChanged) {
                setCombineSuggestionPairSet(KEY_COMBINE_KEPT_SEPARATE_LIST_PAIRS, merged)
            }
            isChanged
        } finally {
            pairSetLock.set(false)
        }
        // Publishing runs after the lock is released, so the push through payloadSender never
        // keeps other writers spinning.
        if (changed) {
            publishChange("combineSuggestionKeptSeparatePairs")
        }
    }

    /**
     * Shared parser for the two newline-joined mix-pair guard sets. Both are stored the same
     * way on disk — a newline-delimited string under one preference key — and the getters
     * differ only in the key they read ([key]).
     */
    private fun combineSuggestionPairSet(key: String): Set<String> =
        settings.getStringOrNull(key)
            ?.split('\n')
            ?.map { it.trim() }
            ?.filter { it.isNotBlank() }
            ?.toSet()
            ?: emptySet()

    /** Shared writer for the two newline-joined mix-pair guard sets (see [combineSuggestionPairSet]). */
    private fun setCombineSuggestionPairSet(key: String, ids: Set<String>) {
        val normalized = ids
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
        // Removing the key on empty input means the reader returns emptySet() without parsing
        // anything.
        if (normalized.isEmpty()) {
            settings.remove(key)
        } else {
            settings.putString(key, normalized.joinToString("\n"))
        }
    }

    override val unavailablePlatformTrackIds: Set<String>
        get() = settings.getStringOrNull(KEY_UNAVAILABLE_PLATFORM_TRACK_IDS)
            ?.split('\n')
            ?.map { it.trim() }
            ?.filter { it.isNotBlank() }
            ?.toSet()
            ?: emptySet()

    /**
     * This setter does not call publishChange, so it neither bumps the counter nor pushes a sync
     * payload.
     */
    override fun setUnavailablePlatformTrackIds(ids: Set<String>) {
        if (ids.isEmpty()) {
            settings.remove(KEY_UNAVAILABLE_PLATFORM_TRACK_IDS)
        } else {
            settings.putString(
                KEY_UNAVAILABLE_PLATFORM_TRACK_IDS,
                ids.filter { it.isNotBlank() }.joinToString("\n")
            )
        }
    }

    private fun publishChangeIfSyncEnabled(key: String) {
        if (!isCollectionSyncEnabled()) return
        publishChange(key)
    }

    override fun clearAll() {
        settings.clear()
    }

    private companion object {
        const val KEY_SEEDED_EXAMPLE_SAVED_FILTER_IDS = "filters.seeded_example_saved_filter_ids"
        const val KEY_MEDIA_PUBLIC_BASE_URL = "media.public_base_url"
        const val KEY_COMBINE_KEPT_SEPARATE_PAIRS = "combine_suggestions.kept_separate_pairs"
        const val KEY_COMBINE_KEPT_SEPARATE_LIST_PAIRS = "combine_suggestions.kept_separate_list_pairs"
        const val KEY_UNAVAILABLE_PLATFORM_TRACK_IDS = "sync.unavailable_platform_track_ids"
        const val KEY_SIDEBAR_PINNED_ITEMS = "ui.sidebar.pinned_item_ids"
        const val KEY_PENDING_CHANGES = "keychain.pendingChanges"
        const val KEY_MUSIC_SERVERS_JSON = "keychain.musicServers"
    }
}
