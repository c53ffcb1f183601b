package com.velnoro.app.data.preferences

import com.russhwolf.settings.Settings
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.platform.subsonic.SubsonicCredentials
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Both fields are lateinit, so any getter or setter called before they are assigned throws
 * UninitializedPropertyAccessException.
 */
class SettingsPreferencesRepository : PreferencesRepository {
    private lateinit var settings: Settings
    private lateinit var subsonicState: MutableStateFlow<SubsonicCredentials>

    // === SYNC ===

    override fun setHiddenMergeInfoBannerIds(ids: Set<String>) {
        // An empty set removes the key instead of storing an empty string.
        if (ids.isEmpty()) {
            settings.remove(KEY_HIDDEN_MERGE_INFO_BANNERS)
        } else {
            // Entries are trimmed, blank ones dropped and duplicates removed, then joined with
            // "|". For example, {" a ", "a", "b "} is stored as "a|b".
            val normalized = ids
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .distinct()
                .joinToString("|")
            settings.putString(KEY_HIDDEN_MERGE_INFO_BANNERS, normalized)
        }
        publishChange("hiddenMergeInfoBannerIds")
    }

    override fun getIgnoredSyncChanges(): String? = settings.getStringOrNull(KEY_IGNORED_SYNC_CHANGES)

    override fun setIgnoredSyncChanges(value: String?) {
        // Null and blank are both stored as "absent", so the getter never returns a blank string.
        if (value.isNullOrBlank()) settings.remove(KEY_IGNORED_SYNC_CHANGES)
        else settings.putString(KEY_IGNORED_SYNC_CHANGES, value)
        publishChange("ignoredSyncChanges")
    }

    override fun isMergeDialogEnabled(): Boolean =
        settings.getBooleanOrNull(KEY_MERGE_DIALOG_ENABLED) ?: true

    override fun setMergeDialogEnabled(enabled: Boolean) {
        settings.putBoolean(KEY_MERGE_DIALOG_ENABLED, enabled)
        publishChange("isMergeDialogEnabled")
    }

    // === LIBRARY ===

    override fun isLibraryGroupHierarchyEnabled(): Boolean =
        settings.getBooleanOrNull(KEY_LIBRARY_GROUP_HIERARCHY_ENABLED) ?: true

    override fun setLibraryGroupHierarchyEnabled(enabled: Boolean) {
        settings.putBoolean(KEY_LIBRARY_GROUP_HIERARCHY_ENABLED, enabled)
        publishChange("isLibraryGroupHierarchyEnabled")
    }

    override fun isHiddenTracksSidebarEnabled(): Boolean =
        settings.getBooleanOrNull(KEY_LIBRARY_HIDDEN_TRACKS_SIDEBAR_ENABLED) ?: true

    override fun setHiddenTracksSidebarEnabled(enabled: Boolean) {
        settings.putBoolean(KEY_LIBRARY_HIDDEN_TRACKS_SIDEBAR_ENABLED, enabled)
        publishChange("isHiddenTracksSidebarEnabled")
    }

    // === INSTALLATION AND TOKEN ===

    override fun getInstallationId(): String? = settings.getStringOrNull(KEY_TANGLE_INSTALLATION_ID)

    /**
     * These installation, token and artwork setters do not call publishChange, unlike the sync and
     * library setters.
     */
    override fun setInstallationId(value: String) {
        settings.putString(KEY_TANGLE_INSTALLATION_ID, value)
    }

    override fun getAccessToken(): String? = settings.getStringOrNull(KEY_TANGLE_ACCESS_TOKEN)

    override fun setAccessToken(value: String?) {
        if (value == null) settings.remove(KEY_TANGLE_ACCESS_TOKEN)
        else settings.putString(KEY_TANGLE_ACCESS_TOKEN, value)
    }

    /**
     * When nothing is stored, this returns 0.
     */
    override fun getTokenExpiresAt(): Long = settings.getLongOrNull(KEY_TANGLE_TOKEN_EXPIRES_AT) ?: 0L

    override fun setTokenExpiresAt(value: Long) {
        settings.putLong(KEY_TANGLE_TOKEN_EXPIRES_AT, value)
    }

    // === LIBRARY ===

    override fun getLastScanTime(): Long? {
        // -1 marks "never scanned", so a stored time of exactly -1 also reads back as null.
        val time = settings.getLong(KEY_LAST_SCAN_TIME, -1L)
        return if (time == -1L) null else time
    }

    override fun setLastScanTime(time: Long?) {
        // A null time is stored as the -1 marker rather than removing the key; the getter maps
        // both back to null.
        if (time == null) settings.putLong(KEY_LAST_SCAN_TIME, -1L)
        else settings.putLong(KEY_LAST_SCAN_TIME, time)
    }

    /**
     * Completion markers like this one default to false when absent, while the feature toggles
     * default to true.
     */
    override fun hasPrunedLegacySourceSavedFilters(): Boolean =
        settings.getBooleanOrNull(KEY_FILTERS_PRUNED_LEGACY_SOURCE_SAVED_FILTERS) ?: false

    override fun setPrunedLegacySourceSavedFilters(value: Boolean) {
        settings.putBoolean(KEY_FILTERS_PRUNED_LEGACY_SOURCE_SAVED_FILTERS, value)
        publishChange("hasPrunedLegacySourceSavedFilters")
    }

    // === AUTH ===

    override fun getLastEmail(): String? = settings.getStringOrNull(KEY_LAST_EMAIL)

    override fun setLastEmail(value: String?) {
        if (value == null) settings.remove(KEY_LAST_EMAIL)
        else settings.putString(KEY_LAST_EMAIL, value)
    }

    override fun getPendingConfirmationEmail(): String? =
        settings.getStringOrNull(KEY_PENDING_CONFIRMATION_EMAIL)

    override fun setPendingConfirmationEmail(value: String?) {
        if (value == null) settings.remove(KEY_PENDING_CONFIRMATION_EMAIL)
        else settings.putString(KEY_PENDING_CONFIRMATION_EMAIL, value)
    }

    // === COLLECTION SYNC ===

    override fun isCollectionSyncEnabled(): Boolean =
        settings.getBooleanOrNull(KEY_COLLECTION_SYNC_ENABLED) ?: true

    override fun setCollectionSyncEnabled(enabled: Boolean) {
        settings.putBoolean(KEY_COLLECTION_SYNC_ENABLED, enabled)
        publishChange("isCollectionSyncEnabled")
        // Roaming preferences are synced only when turning sync on, after the new flag is stored
        // and published. Turning it off triggers no sync.
        if (enabled) syncAllRoamingPreferences()
    }

    // === ARTWORK BACKUP ===

    override fun isArtworkBackupEnabled(): Boolean =
        settings.getBooleanOrNull(KEY_ARTWORK_BACKUP_ENABLED) ?: true

    override fun setArtworkBackupEnabled(enabled: Boolean) {
        settings.putBoolean(KEY_ARTWORK_BACKUP_ENABLED, enabled)
    }

    override fun isArtworkMirrorBackfillDone(): Boolean =
        settings.getBooleanOrNull(KEY_ARTWORK_MIRROR_BACKFILL_DONE) ?: false

    override fun setArtworkMirrorBackfillDone(done: Boolean) {
        settings.putBoolean(KEY_ARTWORK_MIRROR_BACKFILL_DONE, done)
    }

    /**
     * These strings are the persisted storage keys. Renaming one leaves existing values under the
     * old key, and reads fall back to their defaults.
     */
    private companion object {
        const val KEY_HIDDEN_MERGE_INFO_BANNERS = "sync.merge_dialog.hidden_info_banners"
        const val KEY_IGNORED_SYNC_CHANGES = "sync.ignored_changes"
        const val KEY_MERGE_DIALOG_ENABLED = "sync.merge_dialog.enabled"
        const val KEY_LIBRARY_GROUP_HIERARCHY_ENABLED = "library.group_hierarchy.enabled"
        const val KEY_LIBRARY_HIDDEN_TRACKS_SIDEBAR_ENABLED = "library.hidden_tracks_sidebar.enabled"
        const val KEY_TANGLE_INSTALLATION_ID = "tangle.installation.id"
        const val KEY_TANGLE_ACCESS_TOKEN = "tangle.access.token"
        const val KEY_TANGLE_TOKEN_EXPIRES_AT = "tangle.token.expires.at"
        const val KEY_LAST_SCAN_TIME = "library.last_scan_time"
        const val KEY_FILTERS_PRUNED_LEGACY_SOURCE_SAVED_FILTERS = "filters.pruned_legacy_source_saved_filters"
        const val KEY_LAST_EMAIL = "auth.last_email"
        const val KEY_PENDING_CONFIRMATION_EMAIL = "auth.pending_confirmation_email"
        const val KEY_COLLECTION_SYNC_ENABLED = "collection_sync.enabled"
        const val KEY_ARTWORK_BACKUP_ENABLED = "collection_sync.artwork_backup.enabled"
        const val KEY_ARTWORK_MIRROR_BACKFILL_DONE = "collection_sync.artwork_mirror_backfill.done"
    }

}
