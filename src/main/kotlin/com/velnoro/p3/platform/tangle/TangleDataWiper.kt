package com.velnoro.p3.platform.tangle

import com.velnoro.p3.data.room.DatabaseSettings
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.logging.Logger2

/**
 * Executes a scheduled wipe of Tangle data files (cache directory, and
 * optionally backups).
 *
 * @param databaseSettings [DatabaseSettings] instance used to read and clear the wipe request
 * @param preferences      preferences backing store; [PreferencesRepository.onDataWiped] is called after a wipe
 * @param deleteFiles      injected file-deletion strategy
 */
class TangleDataWiper(
    private val databaseSettings: DatabaseSettings,
    private val preferences: PreferencesRepository,
    private val deleteFiles: (Boolean) -> Unit, // includeBackups: Boolean
) {
    /**
     * This only records the request; the files are deleted by applyPendingWipe in a later session.
     */
    fun scheduleWipe(backups: Boolean) {
        databaseSettings.requestDataWipe(backups)
    }

    /**
     * Returns false and does nothing when no wipe is pending.
     */
    fun applyPendingWipe(): Boolean {
        val backups = databaseSettings.pendingDataWipe() ?: return false
        Logger2.instance.info(TAG) { "Deleting Tangle data requested last session (backups=$backups)" }
        deleteFiles(backups)
        preferences.onDataWiped()
        // The request is cleared last, so if deletion or onDataWiped throws, it stays pending and
        // runs again on the next call.
        databaseSettings.clearDataWipeRequest()
        return true
    }

    private companion object {
        private const val TAG = "TangleDataWipe"
    }
}
