package com.velnoro.data.sync

import com.velnoro.p3.domain.PreferencesRepository

/**
 * A [SyncItem] that applies its payload to the app's preferences.
 */
internal sealed interface PreferenceSync : SyncItem {
    /** Clears this entry's matching field(s) in [repository]. */
    fun clear(repository: PreferencesRepository)
}
