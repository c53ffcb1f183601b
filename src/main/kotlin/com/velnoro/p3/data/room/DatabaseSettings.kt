package com.velnoro.p3.data.room

import com.russhwolf.settings.Settings
import com.velnoro.music.platform.BuildBranch
import com.velnoro.music.platform.SettingsProvider
import com.velnoro.music.platform.withDbSettingsPrefix

/**
 * App-wide helper exposing access to the custom database path and pending data wipe settings.
 */

class DatabaseSettings (private val settings: Settings) {

    private companion object {
        const val KEY_CUSTOM_DB_PATH = "custom_db_path"
        const val KEY_PENDING_DATA_WIPE_WITH_BACKUPS = "pending_data_wipe_with_backups"
    }

    constructor() : this(SettingsProvider.createSettings(BuildBranch.withDbSettingsPrefix()))

    // --- Custom DB path/setter ---

    fun getCustomDbPath(): String? {
        val stored = settings.getStringOrNull(KEY_CUSTOM_DB_PATH)
        // A stored blank string counts as unset, so callers get null rather than an empty path.
        return stored?.takeIf { it.isNotBlank() }
    }

    fun setCustomDbPath(path: String?) {
        // Null or blank removes the key instead of storing it, so a later read returns null either
        // way.
        if (path.isNullOrBlank()) {
            settings.remove(KEY_CUSTOM_DB_PATH)
        } else {
            settings.putString(KEY_CUSTOM_DB_PATH, path)
        }
    }

    // --- Pending data wipe management ---

    /**
     * Returns true if data wipe with backup cleanup is requested, false for wipe
     * but preserve backups, or null if no wipe is pending.
     */
    fun pendingDataWipe(): Boolean? =
        settings.getBooleanOrNull(KEY_PENDING_DATA_WIPE_WITH_BACKUPS)

    fun requestDataWipe(deleteBackups: Boolean) {
        // Any stored value, true or false, means a wipe is pending. The flag only chooses whether
        // backups go too, and only clearDataWipeRequest makes it null again.
        settings.putBoolean(KEY_PENDING_DATA_WIPE_WITH_BACKUPS, deleteBackups)
    }

    fun clearDataWipeRequest() {
        settings.remove(KEY_PENDING_DATA_WIPE_WITH_BACKUPS)
    }
}
