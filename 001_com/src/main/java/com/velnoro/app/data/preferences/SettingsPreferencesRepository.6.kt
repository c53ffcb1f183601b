package com.velnoro.app.data.preferences

import com.russhwolf.settings.Settings
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.music.platform.BandcampSyncLists
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SettingsPreferencesRepository(
    private val settings: Settings,
    roamingCatalog: RoamingPreferenceCatalog.Config,
    // Default for the BPM analysis flags when nothing is stored.
    private val ready: Boolean,
) : PreferencesRepository {

    companion object {
        const val KEY_AUTO_ANALYZE_AFTER_SYNC = "bandcamp.auto_analyze_after_sync"
        const val KEY_ANALYZE_ELIGIBLE_ON_PLAY = "bandcamp.analyze_eligible_on_play"
        const val KEY_BANDCAMP_SYNC_LISTS = "bandcamp.sync_lists"
        const val KEY_BPM_UNIFIED_MIGRATION_DONE = "bandcamp.bpm_unified_migration.done"
        const val KEY_BPM_DEVICE_LOCAL_MIGRATION_DONE = "bandcamp.bpm_device_local_migration.done"

        const val KEY_DEVELOPER_PREVIEW = "ui.settings.windows_about_developer_preview"
        const val KEY_HAS_CONFIGURED_SOURCE = "onboarding.hasConfiguredSource"
        const val KEY_DEMO_MODE_ACTIVE = "onboarding.demoModeActive"
        const val KEY_DESIGN_SYSTEM_ENABLED = "ui.designsystem.enabled"
        // The shell inspector's expanded/collapsed state; the legacy redesign key is read as a fallback.
        const val KEY_SHELL_INSPECTOR_EXPANDED = "ui.shell.inspector.expanded"
        const val KEY_LEGACY_REDESIGN_INSPECTOR_EXPANDED = "ui.redesign.inspector.expanded"
        const val KEY_DISCOGS_ACCESS_TOKEN = "discogs.accessToken"

    }

    /**
     * An absent key yields the constructor default, not a stored value.
     */
    override fun getAutoAnalyzeAfterSync(): Boolean = settings.getBooleanOrNull(KEY_AUTO_ANALYZE_AFTER_SYNC) ?: ready

    override fun setAutoAnalyzeAfterSync(value: Boolean) {
        settings.putBoolean(KEY_AUTO_ANALYZE_AFTER_SYNC, value)
        // Propagate to subscribers.
        analyticsEnabledFlow.value = value
    }

    /**
     * [StateFlow] that mirrors [getAutoAnalyzeAfterSync].
     */
    fun getAutoAnalyzeAfterSyncFlow(): StateFlow<Boolean> = analyticsEnabledFlow.asStateFlow()

    override fun getAnalyzeEligibleOnPlay(): Boolean = settings.getBooleanOrNull(KEY_ANALYZE_ELIGIBLE_ON_PLAY) ?: ready

    override fun setAnalyzeEligibleOnPlay(value: Boolean) {
        settings.putBoolean(KEY_ANALYZE_ELIGIBLE_ON_PLAY, value)
    }

    override fun getBandcampSyncLists(): BandcampSyncLists {
        val saved = settings.getStringOrNull(KEY_BANDCAMP_SYNC_LISTS)
        // Stored by enum name. A missing value or a name no entry matches, such as a renamed
        // entry, falls back to the default.
        return BandcampSyncLists.entries.firstOrNull { it.name == saved } ?: BandcampSyncLists.default()
    }

    override fun setBandcampSyncLists(lists: BandcampSyncLists) {
        // Persist first, then update the flow, then publish, so listeners reading settings see the
        // new value.
        settings.putString(KEY_BANDCAMP_SYNC_LISTS, lists.name)
        syncListsFlow.value = lists
        publishChange("bandcampSyncLists")
    }

    fun getBandcampSyncListsFlow(): StateFlow<BandcampSyncLists> = syncListsFlow.asStateFlow()

    fun runBpmMigrations() {
        // Two separate one-shot keys.
        //
        // Key 1 (unified): seeds both BPM flags from the default once.
        if (!(settings.getBooleanOrNull(KEY_BPM_UNIFIED_MIGRATION_DONE) ?: false)) {
            // Unlike setAnalyzeEligibleOnPlay, this setter also updates the auto-analyze flow, so
            // subscribers see the seeded value.
            setAutoAnalyzeAfterSync(ready)
            setAnalyzeEligibleOnPlay(ready)
            // The done flag is written after both setters, so if a setter throws, the seeding runs
            // again on the next call.
            settings.putBoolean(KEY_BPM_UNIFIED_MIGRATION_DONE, true)
        }

        // Key 2 (device-local): once, resets both BPM flags to false when the default is off.
        if (!(settings.getBooleanOrNull(KEY_BPM_DEVICE_LOCAL_MIGRATION_DONE) ?: false)) {
            // Key 2 always runs after key 1. On a first run with the default off, key 1 has
            // already stored false, so this reset only changes flags set after an earlier run of
            // key 1.
            if (!ready) {
                setAutoAnalyzeAfterSync(false)
                setAnalyzeEligibleOnPlay(false)
            }
            settings.putBoolean(KEY_BPM_DEVICE_LOCAL_MIGRATION_DONE, true)
        }
    }

    override fun getWindowsAboutDeveloperPreview(): Boolean = settings
        .getBooleanOrNull(KEY_DEVELOPER_PREVIEW)
        ?: false

    override fun setWindowsAboutDeveloperPreview(enabled: Boolean) {
        settings.putBoolean(KEY_DEVELOPER_PREVIEW, enabled)
    }

    override fun getHasConfiguredSource(): Boolean = settings
        .getBooleanOrNull(KEY_HAS_CONFIGURED_SOURCE)
        ?: false

    override fun markSourceConfigured() {
        settings.putBoolean(KEY_HAS_CONFIGURED_SOURCE, true)
    }

    override fun getDemoModeActive(): Boolean = settings
        .getBooleanOrNull(KEY_DEMO_MODE_ACTIVE)
        ?: false

    override fun setDemoModeActive(active: Boolean) {
        settings.putBoolean(KEY_DEMO_MODE_ACTIVE, active)
    }

    override fun getDesignSystemEnabled(): Boolean = settings
        .getBooleanOrNull(KEY_DESIGN_SYSTEM_ENABLED)
        ?: false

    override fun setDesignSystemEnabled(enabled: Boolean) {
        settings.putBoolean(KEY_DESIGN_SYSTEM_ENABLED, enabled)
    }

    /**
     * The new key wins when both are stored. Returns null when neither is stored, and the setter
     * never writes or clears the legacy key.
     */
    override fun getShellInspectorExpanded(): Boolean? = settings.getBooleanOrNull(KEY_SHELL_INSPECTOR_EXPANDED)
        ?: settings.getBooleanOrNull(KEY_LEGACY_REDESIGN_INSPECTOR_EXPANDED)

    override fun setShellInspectorExpanded(expanded: Boolean) {
        settings.putBoolean(KEY_SHELL_INSPECTOR_EXPANDED, expanded)
    }

    override fun getDiscogsAccessToken(): String? = settings.getStringOrNull(KEY_DISCOGS_ACCESS_TOKEN)

    override fun setDiscogsAccessToken(token: String?) {
        // Null removes the key instead of storing a placeholder. Roaming sync is requested in both
        // cases.
        if (token == null) {
            settings.remove(KEY_DISCOGS_ACCESS_TOKEN)
        } else {
            settings.putString(KEY_DISCOGS_ACCESS_TOKEN, token)
        }
        syncIfRoamingEnabled(KEY_DISCOGS_ACCESS_TOKEN)
    }

}
