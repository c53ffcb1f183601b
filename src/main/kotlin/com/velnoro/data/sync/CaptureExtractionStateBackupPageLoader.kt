/*
 * Lets a caller read CaptureExtractionStateEntity records page by page, each call a single DAO
 * call with no state kept between calls.
 */
package com.velnoro.data.sync

import com.velnoro.p3.data.room.daos.CaptureExtractionStateDao
import com.velnoro.p3.data.room.entities.CaptureExtractionStateEntity

/**
 * Backup page loader for CaptureExtractionStateEntity.
 * Bound to CaptureExtractionStateDao.getPagedForCollectionBackup().
 */
class CaptureExtractionStateBackupPageLoader(
    private val dao: CaptureExtractionStateDao,
) {
    /**
     * Arguments pass through unchanged.
     */
    suspend fun fetchPage(
        offset: Int,
        limit: Int,
    ): List<CaptureExtractionStateEntity> = dao.getPagedForCollectionBackup(offset, limit)
}
