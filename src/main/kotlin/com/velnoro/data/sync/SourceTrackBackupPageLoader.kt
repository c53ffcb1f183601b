/*
 * Fetches SourceTrackEntity records a page at a time through the injected DAO and holds nothing
 * else.
 */
package com.velnoro.data.sync

import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.entities.SourceTrackEntity

/**
 * Backup page loader for SourceTrackEntity.
 * Bound to SourceTrackDao.getPagedForCollectionBackup().
 */
class SourceTrackBackupPageLoader(private val dao: SourceTrackDao) {
    /**
     * Returns the DAO result unchanged.
     */
    suspend fun fetchPage(offset: Int, limit: Int): List<SourceTrackEntity> =
        dao.getPagedForCollectionBackup(offset, limit)
}
