package com.velnoro.app.data.preferences

import com.russhwolf.settings.Settings
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.platform.spotify.api.AuthApiUtils

// This excerpt shows one section of the settings-backed preferences repository. It covers the
// backup retention, window geometry, player overlay, analytics, update, feature flag, beta feature
// and sync banner preferences, plus helpers for reading and writing string sets and normalising
// database directories.
// Members declared in other parts of the class that this excerpt uses:
//   private fun publishChange(key: String)
@Suppress("TooManyFunctions")
class SettingsPreferencesRepository(
    private val settings: Settings
) : PreferencesRepository {

    companion object {
        private const val KEY_TANGLE_BACKUPS_RETENTION_MAX = "tangle.backups.retention.max"
        private const val KEY_WINDOW_WIDTH = "window.width"
        private const val KEY_WINDOW_HEIGHT = "window.height"
        private const val KEY_WINDOW_MAXIMIZED = "window.maximized"
        private const val KEY_PLAYER_OVERLAY_X = "player.overlay.x"
        private const val KEY_PLAYER_OVERLAY_Y = "player.overlay.y"
        private const val KEY_ANALYTICS_ID = "analytics.id"
        private const val KEY_ANALYTICS_FIRST_OPENED_TRACKED = "analytics.first_opened.tracked"
        private const val KEY_ANALYTICS_SESSION_LAST_OPENED_AT = "analytics.session.last_opened_at"
        private const val KEY_ANALYTICS_ENABLED = "analytics.enabled"
        private const val KEY_UPDATE_DISMISSED_VERSION = "update.dismissed.version"
        private const val KEY_UPDATE_AUTO_INSTALL = "update.autoInstall"
        private const val KEY_UPDATE_STAGED_BUNDLE = "update.staged.bundle"
        private const val KEY_FEATURE_FLAGS_LAST_REFRESH = "featureflags.lastrefresh"
        private const val KEY_FEATURE_FLAGS_VALUES = "featureflags.values"
        private const val KEY_BETA_FEATURES_OFFERED = "beta_features.offered"
        private const val KEY_BETA_FEATURES_ENABLED = "beta_features.enabled"
        private const val KEY_SYNC_MERGE_DIALOG_HIDDEN_INFO_BANNERS = "sync.merge_dialog.hidden_info_banners"
    }

    /**
     * The getter checks again because the key may hold values that were written by other means.
     */
    override fun getTangleMaxBackupsToKeep(): Int {
        val stored = settings.getIntOrNull(KEY_TANGLE_BACKUPS_RETENTION_MAX) ?: 5
        // Only 1, 5 and 10 are supported; anything else falls back to 5.
        return when (stored) {
            1, 5, 10 -> stored
            else -> 5
        }
    }

    override fun setTangleMaxBackupsToKeep(count: Int) {
        // The count is normalised before storing, so only 1, 5 or 10 is ever written here; for
        // example, 3 is stored as 5.
        val normalized = when (count) {
            1, 5, 10 -> count
            else -> 5
        }
        settings.putInt(KEY_TANGLE_BACKUPS_RETENTION_MAX, normalized)
        publishChange("tangleMaxBackupsToKeep")
    }

    /**
     * No range check is applied, and the window setters do not call publishChange.
     */
    override fun getWindowWidth(): Int = settings.getInt(KEY_WINDOW_WIDTH, 1200)

    override fun setWindowWidth(width: Int) {
        settings.putInt(KEY_WINDOW_WIDTH, width)
    }

    override fun getWindowHeight(): Int = settings.getInt(KEY_WINDOW_HEIGHT, 800)

    override fun setWindowHeight(height: Int) {
        settings.putInt(KEY_WINDOW_HEIGHT, height)
    }

    override fun isWindowMaximized(): Boolean = settings.getBoolean(KEY_WINDOW_MAXIMIZED, false)

    override fun setWindowMaximized(maximized: Boolean) {
        settings.putBoolean(KEY_WINDOW_MAXIMIZED, maximized)
    }

    /**
     * Returns null unless both coordinates are stored, so a lone x or y is never used.
     */
    override fun getPlayerOverlayPosition(): Pair<Int, Int>? {
        val x = settings.getIntOrNull(KEY_PLAYER_OVERLAY_X) ?: return null
        val y = settings.getIntOrNull(KEY_PLAYER_OVERLAY_Y) ?: return null
        return x to y
    }

    override fun setPlayerOverlayPosition(x: Int, y: Int) {
        settings.putInt(KEY_PLAYER_OVERLAY_X, x)
        settings.putInt(KEY_PLAYER_OVERLAY_Y, y)
    }

    /**
     * A blank stored id counts as missing and is overwritten with a freshly generated one.
     */
    override fun getAnalyticsId(): String {
        val existing = settings.getStringOrNull(KEY_ANALYTICS_ID)
        if (!existing.isNullOrBlank()) {
            return existing
        }
        // Generate and persist a new id on first use.
        val generated = AuthApiUtils.generateId()
        settings.putString(KEY_ANALYTICS_ID, generated)
        return generated
    }

    override fun isAnalyticsFirstOpenedTracked(): Boolean =
        settings.getBooleanOrNull(KEY_ANALYTICS_FIRST_OPENED_TRACKED) ?: false

    override fun setAnalyticsFirstOpenedTracked(tracked: Boolean) {
        settings.putBoolean(KEY_ANALYTICS_FIRST_OPENED_TRACKED, tracked)
    }

    /**
     * After this call the first-open flag reads false again.
     */
    override fun clearAnalyticsOpenTracking() {
        settings.remove(KEY_ANALYTICS_FIRST_OPENED_TRACKED)
        settings.remove(KEY_ANALYTICS_SESSION_LAST_OPENED_AT)
    }

    /**
     * Analytics stays on until it is explicitly switched off.
     */
    override fun isAnalyticsEnabled(): Boolean = settings.getBooleanOrNull(KEY_ANALYTICS_ENABLED) ?: true

    override fun setAnalyticsEnabled(enabled: Boolean) {
        settings.putBoolean(KEY_ANALYTICS_ENABLED, enabled)
        publishChange("isAnalyticsEnabled")
    }

    /**
     * Entries are comma-separated and trimmed, and empty entries are dropped, so " b, a,,a" reads
     * as {"a", "b"}. A value that itself contains a comma comes back as two entries.
     */
    private fun readStringSet(key: String): Set<String> =
        settings.getStringOrNull(key)
            ?.split(',')
            ?.map(String::trim)
            ?.filter { it.isNotEmpty() }
            ?.toSet()
            .orEmpty()

    /**
     * Sorting keeps the stored string the same for equal sets. An empty set removes the key
     * instead of storing "", and reading a missing key gives an empty set.
     */
    private fun writeStringSet(key: String, values: Set<String>) {
        if (values.isEmpty()) {
            settings.remove(key)
        } else {
            settings.putString(
                key,
                values
                    .sorted()
                    .joinToString(",")
            )
        }
    }

    /**
     * Example: " /home/u/db/master.db " becomes "/home/u/db", and "/home/u/db//" becomes
     * "/home/u/db". Only forward slashes are trimmed from the end.
     */
    private fun normalizeDatabaseDirectory(path: String): String {
        // Strips a trailing master.db file name and trailing slashes so the path names the directory.
        return path
            .trim()
            .removeSuffix("/master.db")
            .removeSuffix("\\master.db")
            .trimEnd('/')
    }

    override fun getDismissedUpdateVersion(): String? = settings.getStringOrNull(KEY_UPDATE_DISMISSED_VERSION)

    override fun setDismissedUpdateVersion(version: String?) {
        // Only null clears the key; an empty string is stored as given.
        if (version == null) {
            settings.remove(KEY_UPDATE_DISMISSED_VERSION)
        } else {
            settings.putString(KEY_UPDATE_DISMISSED_VERSION, version)
        }
        publishChange("dismissedUpdateVersion")
    }

    override fun isUpdateAutoInstall(): Boolean = settings.getBooleanOrNull(KEY_UPDATE_AUTO_INSTALL) ?: true

    override fun setUpdateAutoInstall(autoInstall: Boolean) {
        settings.putBoolean(KEY_UPDATE_AUTO_INSTALL, autoInstall)
    }

    override fun getStagedUpdateBundle(): String? = settings.getStringOrNull(KEY_UPDATE_STAGED_BUNDLE)

    override fun setStagedUpdateBundle(bundle: String?) {
        // A blank bundle clears the key instead of being stored.
        if (bundle.isNullOrBlank()) {
            settings.remove(KEY_UPDATE_STAGED_BUNDLE)
        } else {
            settings.putString(KEY_UPDATE_STAGED_BUNDLE, bundle)
        }
    }

    override fun getFeatureFlagsLastRefresh(): Long? {
        // -1 marks a missing value.
        val rawValue = settings.getLong(KEY_FEATURE_FLAGS_LAST_REFRESH, -1L)
        // A stored value of -1 cannot be told apart from a missing one, so writing -1 reads back
        // as null.
        return rawValue.takeIf { it != -1L }
    }

    override fun setFeatureFlagsLastRefresh(lastRefresh: Long?) {
        if (lastRefresh == null) {
            settings.remove(KEY_FEATURE_FLAGS_LAST_REFRESH)
        } else {
            settings.putLong(KEY_FEATURE_FLAGS_LAST_REFRESH, lastRefresh)
        }
    }

    override fun getFeatureFlagsValues(): String? = settings.getStringOrNull(KEY_FEATURE_FLAGS_VALUES)

    override fun setFeatureFlagsValues(values: String?) {
        if (values == null) {
            settings.remove(KEY_FEATURE_FLAGS_VALUES)
        } else {
            settings.putString(KEY_FEATURE_FLAGS_VALUES, values)
        }
    }

    override fun getBetaFeaturesOffered(): Set<String> = readStringSet(KEY_BETA_FEATURES_OFFERED)

    override fun setBetaFeaturesOffered(features: Set<String>) {
        writeStringSet(KEY_BETA_FEATURES_OFFERED, features)
    }

    override fun getBetaFeaturesEnabled(): Set<String> = readStringSet(KEY_BETA_FEATURES_ENABLED)

    override fun setBetaFeaturesEnabled(features: Set<String>) {
        writeStringSet(KEY_BETA_FEATURES_ENABLED, features)
    }

    /**
     * Entries here are split on '|' rather than the comma that readStringSet uses, so this key
     * cannot be read through that helper. Example: "a| b||a" gives {"a", "b"}.
     */
    override fun getHiddenSyncMergeInfoBanners(): Set<String> =
        settings.getStringOrNull(KEY_SYNC_MERGE_DIALOG_HIDDEN_INFO_BANNERS)
            ?.split('|')
            ?.map(String::trim)
            ?.filter { it.isNotBlank() }
            ?.toSet()
            ?: emptySet()

}
