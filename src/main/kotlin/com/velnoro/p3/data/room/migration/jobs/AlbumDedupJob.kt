/*
 * Collapses duplicate album rows after a migration. It asks the DAO for duplicate groups, parses
 * each group's comma-separated id string, and merges every later id into the first one. Progress
 * starts indeterminate, then reports merged/total after each single merge.
 */
package com.velnoro.p3.data.room.migration.jobs

import com.velnoro.p3.data.room.daos.PostMigrationDao
import com.velnoro.p3.data.room.migration.PostMigrationJob
import com.velnoro.p3.data.room.migration.ProgressSink
import com.velnoro.p3.logging.Logger2

/**
 * Merges duplicate album rows: for each duplicate group, every album after the first
 * is merged into the first one.
 */
class AlbumDedupJob(
    private val postMigrationDao: PostMigrationDao,
) : PostMigrationJob {

    override val key = "post_migration.album_dedup_v1"
    override val label = "Optimizing library…"
    override val gatesCutover = false

    override suspend fun run(progress: ProgressSink) {
        progress.update(message = null, progress = null)

        val groups = postMigrationDao.findDuplicateGroups()
        logger.info(TAG) { "Album dedup v1: found ${groups.size} duplicate groups" }

        // With no groups the job returns before computing totals, so progress is never updated
        // past the indeterminate state.
        if (groups.isEmpty()) {
            logger.info(TAG) { "Album dedup v1: no duplicates to merge." }
            return
        }

        var mergedCount = 0
        // Counting commas gives ids minus one per group, so "4,9,12" contributes 2, the number of
        // merges that group yields when every id parses.
        val totalCount = groups.sumOf { group -> group.albumIds.count { c -> c == ',' } } // crude total-merge estimate for progress

        for (group in groups) {
            // Parts that are not valid longs are silently dropped, so "4,x,12" becomes [4, 12].
            val albumIds = group.albumIds.split(',').mapNotNull { s -> s.toLongOrNull() }
            // A group left with fewer than two ids has no row to merge into a survivor.
            if (albumIds.size < 2) continue
            // The survivor is whichever id the DAO listed first.
            val keep = albumIds.first()
            for (discard in albumIds.drop(1)) {
                postMigrationDao.mergeDuplicateAlbum(keep, discard)
                mergedCount++
                progress.update(
                    message = "Optimizing library… ($mergedCount/$totalCount)",
                    progress = if (totalCount > 0) mergedCount.toFloat() / totalCount else null,
                )
            }
        }

        logger.info(TAG) { "Album dedup v1: completed ($mergedCount duplicates merged)" }
    }

    companion object {
        private val logger: Logger2 get() = Logger2.instance()
        private const val TAG = "AlbumDedupJob"
    }
}
