package com.velnoro.domain.sync.live

import com.velnoro.p3.platform.sync.SyncEvent

/**
 * When [always] is set, turns a folder failure into a conflict, and a busy or loaded
 * event too when [bypassed] is set. Everything else is returned unchanged.
 */
fun SyncEvent.adjustSyncMode(always: Boolean, bypassed: Boolean): SyncEvent = when {
    !always -> this
    // Busy and Loaded become conflicts only when both flags are set.
    this@adjustSyncMode is SyncEvent.InProgress || this@adjustSyncMode is SyncEvent.Completed ->
        if (bypassed) SyncEvent.Idle(this.source) else this
    // Folder failures become conflicts whenever always is set, whatever bypassed is.
    this@adjustSyncMode is SyncEvent.Failed ->
        SyncEvent.Idle(this.source)
    else -> this
}
