/*
 * Classifies a Completed event as stopped solely by its exact title.
 */
package com.velnoro.p3.platform.sync

internal fun isSyncStopped(completed: SyncEvent.Completed): Boolean {
    return completed.title == "Sync stopped"
}
