package com.velnoro.data.sync

import com.velnoro.app.data.preferences.PreferencesDao
import com.velnoro.p3.data.room.PostMigrationJobs

/**
 * Holds collection sync back while the post-migration rebaseline job
 * ([PostMigrationJobs.COLLECTION_SYNC_REBASELINE_V51_KEY]) is pending or running. No status
 * stored means no rebaseline was ever scheduled, which counts as done.
 */
class CollectionSyncRebaselineGate(
    private val prefs: PreferencesDao,
    private val rebaselineLocalEdits: RebaselineLocalEdits,
) {
    enum class State { Pending, Running, Done }

    suspend fun currentState(): State = when (prefs.get(PostMigrationJobs.COLLECTION_SYNC_REBASELINE_V51_KEY)) {
        PostMigrationJobs.STATUS_PENDING -> State.Pending
        PostMigrationJobs.STATUS_RUNNING -> State.Running
        else -> State.Done
    }

    /** True while local captures must wait for the rebaseline to finish. */
    suspend fun shouldWait(): Boolean = currentState() != State.Done
}
