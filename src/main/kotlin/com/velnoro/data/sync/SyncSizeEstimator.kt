/*
 * Builds a map of row counts per sync entity type, keyed by the same strings passed to the
 * metadata DAO. Every type except source_instance is read directly from
 * syncMetaDao.countForEntityType. The source_instance entry comes from estimateSyncSize, which
 * also pages through the source instance table and filters rows by status and sync key. Lookups
 * run one after another as suspend calls and share no mutable state.
 */
package com.velnoro.data.sync

import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.daos.SyncMetaDao
import com.velnoro.p3.data.room.entities.SourceStatusEntity
import com.velnoro.p3.domain.PreferencesRepository

class SyncSizeEstimator(
    private val syncMetaDao: SyncMetaDao,
    private val sourceInstanceDao: SourceInstanceDao,
    private val preferencesRepository: PreferencesRepository,
) {

    /**
     * buildMap keeps insertion order, so callers iterating the result see types in the order
     * listed; a repeated key would overwrite the earlier count.
     */
    suspend fun countRowsByTable(): Map<String, Long> = buildMap {
        // This is the only entry not taken verbatim from sync metadata, so it can exceed the
        // stored metadata count.
        put("source_instance", estimateSyncSize())
        put("library_folder", syncMetaDao.countForEntityType("library_folder"))
        put("snapshot", syncMetaDao.countForEntityType("snapshot"))
        put("track", syncMetaDao.countForEntityType("track"))
        put("source_track", syncMetaDao.countForEntityType("source_track"))
        put("tag", syncMetaDao.countForEntityType("tag"))
        put("visibility_override", syncMetaDao.countForEntityType("visibility_override"))
        put("tag_membership", syncMetaDao.countForEntityType("tag_membership"))
        put("playlist_position", syncMetaDao.countForEntityType("playlist_position"))
        put("link_group", syncMetaDao.countForEntityType("link_group"))
        put("album", syncMetaDao.countForEntityType("album"))
        put("album_source", syncMetaDao.countForEntityType("album_source"))
        put("track_album", syncMetaDao.countForEntityType("track_album"))
        put("artist", syncMetaDao.countForEntityType("artist"))
        put("track_artist", syncMetaDao.countForEntityType("track_artist"))
        put("genre", syncMetaDao.countForEntityType("genre"))
        put("track_genre", syncMetaDao.countForEntityType("track_genre"))
        put("image", syncMetaDao.countForEntityType("image"))
        put("saved_filter", syncMetaDao.countForEntityType("saved_filter"))
        put("source_default_tag", syncMetaDao.countForEntityType("source_default_tag"))
        put("preference", syncMetaDao.countForEntityType("preference"))
        put("capture_post", syncMetaDao.countForEntityType("capture_post"))
        put("capture_extraction_state", syncMetaDao.countForEntityType("capture_extraction_state"))
        put("track_split", syncMetaDao.countForEntityType("track_split"))
    }

    // Source instances are counted as the larger of the sync metadata count and the live syncable rows.
    private suspend fun estimateSyncSize(): Long {
        val sourceCount = syncMetaDao.countForEntityType("source_instance")
        val groundedEstimate = countSyncableInstances()
        // For example, 3 metadata rows and 5 syncable instances yield 5.
        return maxOf(sourceCount, groundedEstimate)
    }

    // Pages through all source instances, counting those that are enabled and have a sync key.
    private suspend fun countSyncableInstances(): Long {
        var total = 0L
        var offset = 0
        val pageSize = 500
        while (true) {
            // The offset grows by the rows actually returned, so each query starts right after the
            // previous page.
            val batch = sourceInstanceDao.getPagedForCollectionBackup(pageSize, offset)
            if (batch.isEmpty()) break
            total += batch.count {
                // Instances with a blank or whitespace-only sync key are not counted, even when
                // their status is not Disabled.
                it.status != SourceStatusEntity.Disabled && it.syncKey.isNotBlank()
            }
            offset += batch.size
            // With 1,234 rows, the pages hold 500, 500 and 234 rows, and the short last page ends
            // the loop. With exactly 1,000 rows, a third query returns nothing and the empty check
            // above ends it.
            if (batch.size < pageSize) break
        }
        return total
    }
}
