/*
 * Clears the sync engine state through PostMigrationDao in a single call as a post-cutover job,
 * then logs it; it reads no data and keeps no state.
 */
package com.velnoro.p3.data.room.cutover.jobs

import com.velnoro.p3.data.room.cutover.PostCutoverJob
import com.velnoro.p3.data.room.daos.PostMigrationDao
import com.velnoro.p3.logging.Logger2

/**
 * Wipes the sync engine state after the album-dedup cutover.
 */
class WipeSyncEngineStateAfterAlbumDedupJob(
    private val postMigrationDao: PostMigrationDao,
) : PostCutoverJob {

    override val key: String = KEY
    override val label: String = "Resetting sync state…"

    override suspend fun run() {
        // An exception from the DAO leaves run here, so the log line is written only after the
        // wipe returns.
        postMigrationDao.wipeSyncEngineState()
        logger.i(TAG) { "Wiped sync engine state after album dedup cutover." }
    }

    companion object {
        const val KEY = "wipe_sync_engine_state_after_album_dedup_v1"
        private const val TAG = "WipeSyncEngineStateAfterAlbumDedupJob"

        private val logger: Logger2
            get() = Logger2.getInstance()
    }
}
