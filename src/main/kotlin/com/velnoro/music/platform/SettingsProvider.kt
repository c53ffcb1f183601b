/*
 * Opens a named settings store through the multiplatform-settings PreferencesSettings factory.
 */
package com.velnoro.music.platform

import com.russhwolf.settings.PreferencesSettings
import com.russhwolf.settings.Settings

/** Creates the named settings stores. */
object SettingsProvider {
    fun createSettings(name: String): Settings {
        return PreferencesSettings.Factory().create(name)
    }
}
