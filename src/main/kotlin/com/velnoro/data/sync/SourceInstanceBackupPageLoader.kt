/*
 * Reads SourceInstanceEntity records in pages by forwarding offset and limit to the injected DAO,
 * its only state.
 */
package com.velnoro.data.sync

import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.entities.SourceInstanceEntity

/**
 * Backup page loader for SourceInstanceEntity.
 * Bound to SourceInstanceDao.getPagedForCollectionBackup().
 */
class SourceInstanceBackupPageLoader(private val dao: SourceInstanceDao) {
    /**
     * Returns the DAO's list as is.
     */
    suspend fun fetchPage(offset: Int, limit: Int): List<SourceInstanceEntity> =
        dao.getPagedForCollectionBackup(offset, limit)
}
