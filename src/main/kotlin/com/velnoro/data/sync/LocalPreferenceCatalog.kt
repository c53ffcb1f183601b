package com.velnoro.data.sync

/**
 * Catalog of the device-local preferences; they are never roamed, so no entry of the roaming
 * catalog stands here.
 */
internal object LocalPreferenceCatalog {
    private val preferences: List<LocalPreferenceSpec> = emptyList()

    fun getPreferences(): List<LocalPreferenceSpec> = preferences
}
