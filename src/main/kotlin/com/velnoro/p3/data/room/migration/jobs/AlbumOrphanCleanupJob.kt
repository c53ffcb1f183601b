/*
 * Removes leftover album data after a migration: dangling album_sources rows first, then orphan
 * album rows. Progress is never made determinate, and the two deleted-row counts are only logged.
 */
package com.velnoro.p3.data.room.migration.jobs

import com.velnoro.p3.data.room.daos.AlbumDao
import com.velnoro.p3.data.room.migration.PostMigrationJob
import com.velnoro.p3.data.room.migration.ProgressSink
import com.velnoro.p3.logging.Logger2

/**
 * Deletes dangling album_sources rows and orphan album rows.
 */
class AlbumOrphanCleanupJob(
    private val albumDao: AlbumDao,
) : PostMigrationJob {

    override val key = "post_migration.album_orphan_cleanup_v1"
    override val label = "Tidying up album list…"
    override val gatesCutover = false

    override suspend fun run(progress: ProgressSink) {
        // Progress stays indeterminate.
        progress.update(message = null, progress = null)

        // Both DAO calls return deleted-row counts, used here solely for the log line below.
        val danglingSourcesDeleted = albumDao.deleteDanglingAlbumSources()
        val orphanAlbumsDeleted = albumDao.deleteOrphanAlbums()

        logger.info(TAG) {
            "Album orphan cleanup v1: deleted $danglingSourcesDeleted dangling album_sources rows " +
                "and $orphanAlbumsDeleted orphan album rows"
        }
    }

    companion object {
        private val logger: Logger2 get() = Logger2.instance()
        private const val TAG = "AlbumOrphanCleanupJob"
    }
}
