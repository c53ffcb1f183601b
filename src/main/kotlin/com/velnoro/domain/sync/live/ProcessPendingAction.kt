/*
 * Each runPoll call just delegates to the engine's notifyChangedTags.
 */
package com.velnoro.domain.sync.live

internal class ProcessPendingAction(private val outer: LiveSyncEngine) {
    suspend fun runPoll() {
        outer.notifyChangedTags()
    }
}
