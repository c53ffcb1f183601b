package com.velnoro.app.data.preferences

import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.logging.Logger2

/**
 * Resets preferences that exist without a database next to them, so the app starts as a
 * fresh install. Returns `true` when a reset was done.
 */
class PreferencesResetGuard(
    private val repository: PreferencesRepository,
    private val databaseExists: () -> Boolean,
) {
    fun resetRestoredPreferences(): Boolean {
        // Without a marker there is nothing to reset, so the database check only runs when
        // preferences are present.
        if (repository.findPreferenceMarker() == null) return false
        if (databaseExists()) return false
        Logger2.logger().info("RestoredPreferencesReset") {
            "Preferences have no database next to them; starting as a fresh install"
        }
        // Runs only when a marker exists but the database file does not.
        repository.resetPreferences()
        return true
    }

    private companion object
}
