/*
 * Reads SourceTrackTagEntity records page by page through the injected DAO, keeping no state
 * across calls.
 */
package com.velnoro.data.sync

import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.entities.SourceTrackTagEntity

/**
 * Backup page loader for SourceTrackTagEntity.
 * Bound to SourceTrackTagDao.getPagedForCollectionBackup().
 */
class SourceTrackTagBackupPageLoader(private val dao: SourceTrackTagDao) {
    /**
     * Offset and limit reach the DAO unchecked.
     */
    suspend fun fetchPage(offset: Int, limit: Int): List<SourceTrackTagEntity> =
        dao.getPagedForCollectionBackup(offset, limit)
}
