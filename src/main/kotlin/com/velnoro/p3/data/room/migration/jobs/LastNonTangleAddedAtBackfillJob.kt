/*
 * Runs a single DAO backfill of `last_non_tangle_added_at` values. It first sets a progress
 * message without a fraction, then logs the row count the DAO call returns.
 */
package com.velnoro.p3.data.room.migration.jobs

import com.velnoro.p3.data.room.daos.PostMigrationDao
import com.velnoro.p3.data.room.migration.PostMigrationJob
import com.velnoro.p3.data.room.migration.ProgressSink
import com.velnoro.p3.logging.Logger2

/**
 * Backfills the `last_non_tangle_added_at` values through the DAO and logs how many rows
 * were updated.
 */
class LastNonTangleAddedAtBackfillJob(
    private val postMigrationDao: PostMigrationDao,
) : PostMigrationJob {

    override val key: String = "post_migration.last_non_tangle_added_at_v1"
    override val label: String = "Optimizing track order…"

    override suspend fun run(progress: ProgressSink) {
        progress.update(message = "Preparing library ordering…", progress = null)

        // Unlike the normalisation job, this makes one call with no chunking, so the whole update
        // happens in that call.
        val updated = postMigrationDao.backfillLastNonTangleAddedAt()

        logger.info(TAG) {
            "Last non-Tangle added-at backfill completed; SQLite reported " +
                "$updated updated rows"
        }
    }

    companion object {
        private const val TAG = "LastNonTangleAddedAtBackfillJob"

        private val logger: Logger2
            get() = Logger2.instance()
    }
}
