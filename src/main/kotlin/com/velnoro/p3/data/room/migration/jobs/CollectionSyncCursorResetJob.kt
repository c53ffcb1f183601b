/*
 * Rewinds the collection sync cursor to 0, then upserts a preference row holding "done" under this
 * job's key.
 */
package com.velnoro.p3.data.room.migration.jobs

import com.velnoro.app.data.preferences.PreferencesDao
import com.velnoro.app.data.preferences.UserPreferenceEntity
import com.velnoro.p3.data.room.migration.PostMigrationJob
import com.velnoro.p3.data.room.migration.ProgressSink
import com.velnoro.p3.domain.PreferencesRepository

/**
 * Resets the collection sync cursor to 0 and stores a "done" row under this job's key.
 */
class CollectionSyncCursorResetJob(
    private val preferencesRepository: PreferencesRepository,
    private val userPreferenceDao: PreferencesDao,
) : PostMigrationJob {

    /**
     * The key also serves as the preference key of the marker row written in run.
     */
    override val key = "collection_sync.pull_cursor_reset_v32"
    override val label = "Preparing collection sync…"
    override val gatesCutover = false

    override suspend fun run(progress: ProgressSink) {
        progress.update(message = "Resetting sync cursor…", progress = null)
        // The cursor is set to 0 whatever its current value is.
        preferencesRepository.setCollectionSyncCursor(0L)
        // Upsert means a rerun replaces the marker row rather than adding another one.
        userPreferenceDao.upsert(UserPreferenceEntity(key, "done"))
    }
}
