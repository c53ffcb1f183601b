/*
 * Reads TrackSplitPairEntity records page by page through the injected DAO, which is the only
 * state held.
 */
package com.velnoro.data.sync

import com.velnoro.p3.data.room.daos.TrackSplitPairDao
import com.velnoro.p3.data.room.entities.TrackSplitPairEntity

/**
 * Backup page loader for TrackSplitPairEntity.
 * Bound to TrackSplitPairDao.getPagedForCollectionBackup().
 */
class TrackSplitPairBackupPageLoader(private val dao: TrackSplitPairDao) {
    /**
     * Forwards both arguments unchanged and unchecked.
     */
    suspend fun fetchPage(
        offset: Int,
        limit: Int,
    ): List<TrackSplitPairEntity> = dao.getPagedForCollectionBackup(offset, limit)
}
