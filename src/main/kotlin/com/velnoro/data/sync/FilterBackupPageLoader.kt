/*
 * Serves SavedFilterEntity records one page per call, passing each request straight to the
 * injected DAO.
 */
package com.velnoro.data.sync

import com.velnoro.p3.data.filtering.SavedFilterDao
import com.velnoro.p3.data.filtering.SavedFilterEntity

/**
 * Backup page loader for SavedFilterEntity.
 * Bound to SavedFilterDao.getPagedForCollectionBackup().
 */
class FilterBackupPageLoader(private val dao: SavedFilterDao) {
    /**
     * Offset and limit go through unvalidated.
     */
    suspend fun fetchPage(offset: Int, limit: Int): List<SavedFilterEntity> =
        dao.getPagedForCollectionBackup(offset, limit)
}
