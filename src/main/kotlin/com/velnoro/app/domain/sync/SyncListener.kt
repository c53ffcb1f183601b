/*
 * Sync callbacks; onSourceSynced by default just forwards to onSyncComplete, ignoring its
 * arguments.
 */
package com.velnoro.app.domain.sync

import com.velnoro.djlibrary.domain.core.Source

interface SyncListener {
    fun onSyncComplete()

    fun onSourceSynced(source: Source, changedIds: Set<String>) {
        onSyncComplete()
    }
}
