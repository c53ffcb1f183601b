/*
 * Pages SourceDefaultTagEntity records out of the injected SourceInstanceDefaultTagDao, one call
 * per page, keeping no state of its own.
 */
package com.velnoro.data.sync

import com.velnoro.p3.data.room.daos.SourceInstanceDefaultTagDao
import com.velnoro.p3.data.room.entities.SourceDefaultTagEntity

/**
 * Backup page loader for SourceDefaultTagEntity.
 * Bound to SourceInstanceDefaultTagDao.getPagedForCollectionBackup().
 */
class SourceInstanceDefaultTagBackupPageLoader(private val dao: SourceInstanceDefaultTagDao) {
    /**
     * Offset and limit are forwarded without checks or changes.
     */
    suspend fun fetchPage(offset: Int, limit: Int): List<SourceDefaultTagEntity> =
        dao.getPagedForCollectionBackup(offset, limit)
}
