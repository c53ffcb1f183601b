/*
 * Clears every preference catalog that implements PreferenceSync, with all clears run inside one
 * repository transaction started by register.
 */
package com.velnoro.data.sync

import com.velnoro.p3.domain.PreferencesRepository

object CaptureSyncHub {
    /**
     * Filtered once on first access and then cached, so later results of getCatalogs are not
     * re-read.
     */
    private val tasks: List<PreferenceSync> by lazy { collectTasks() }

    private fun collectTasks(): List<PreferenceSync> {
        return PreferenceCatalogs.getCatalogs().filterIsInstance<PreferenceSync>()
    }

    private fun runTasks(repository: PreferencesRepository) {
        tasks.forEach { it.clear(repository) }
    }

    fun register(repository: PreferencesRepository) {
        repository.transaction { runTasks(repository) }
    }
}
