/*
 * Scans sync updates for one tag id. It keeps the last bundle whose snapshot matches that tag and
 * the last error or unauthorized message.
 */
package com.velnoro.app.domain.sync

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects sync updates for a specific tag ID.
 */
internal class TagChangeCollector(
    private val tagIdAtSource: String,
) : FlowCollector<SyncUpdate> {
    var matchedBundle: PlatformSnapshotBundle? = null
        private set

    /**
     * Each Error or Unauthorized event replaces the message, and nothing in this collector resets
     * it.
     */
    var failureMessage: String? = null
        private set

    override suspend fun emit(value: SyncUpdate) {
        handleEvent(value)
    }

    private fun handleEvent(event: SyncUpdate) {
        when (event) {
            is SyncUpdate.Bundle -> {
                if (event.bundle.snapshot.tagIdAtSource == tagIdAtSource) {
                    // A later matching Bundle event overwrites an earlier match.
                    matchedBundle = event.bundle
                }
            }

            is SyncUpdate.Success ->
                if (matchedBundle == null) {
                    // Success fills this in only when no match was stored yet, and it stays null
                    // if no listed bundle matches.
                    matchedBundle = event.bundles.firstOrNull {
                        it.snapshot.tagIdAtSource == tagIdAtSource
                    }
                }

            is SyncUpdate.Error -> failureMessage = event.message
            is SyncUpdate.Unauthorized -> failureMessage = event.message
            is SyncUpdate.Progress -> Unit
            is SyncUpdate.Tracks -> Unit
        }
    }
}
