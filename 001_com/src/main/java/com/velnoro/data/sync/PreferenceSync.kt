package com.velnoro.data.sync

import com.velnoro.p3.domain.PreferencesRepository

/**
 * A [SyncItem] that applies its payload to the app's preferences.
 */
internal sealed interface PreferenceSync : SyncItem {
    /** Writes this payload into [preferencesRepository]'s matching field(s). */
    fun apply(preferencesRepository: PreferencesRepository)
}
