/*
 * Wraps the injected DAO so CapturePostEntity records are read one offset-limit page per call.
 */
package com.velnoro.data.sync

import com.velnoro.p3.data.room.daos.CapturePostDao
import com.velnoro.p3.data.room.entities.CapturePostEntity

/**
 * Backup page loader for CapturePostEntity.
 * Bound to CapturePostDao.getPagedForCollectionBackup().
 */
class CapturePostBackupPageLoader(private val dao: CapturePostDao) {
    /**
     * Keeps no state between calls.
     */
    suspend fun fetchPage(offset: Int, limit: Int): List<CapturePostEntity> =
        dao.getPagedForCollectionBackup(offset, limit)
}
