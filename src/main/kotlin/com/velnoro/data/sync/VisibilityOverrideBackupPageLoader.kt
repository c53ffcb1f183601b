/*
 * Fetches VisibilityOverrideEntity records in offset-limit pages from the injected DAO, holding no
 * other state between calls.
 */
package com.velnoro.data.sync

import com.velnoro.p3.data.room.daos.VisibilityOverrideDao
import com.velnoro.p3.data.room.entities.VisibilityOverrideEntity

/** Backup page loader for VisibilityOverrideEntity, bound to VisibilityOverrideDao.getPagedForCollectionBackup(). */
class VisibilityOverrideBackupPageLoader(private val dao: VisibilityOverrideDao) {
    /**
     * Returns the DAO's list without checking offset or limit.
     */
    suspend fun fetchPage(offset: Int, limit: Int): List<VisibilityOverrideEntity> =
        dao.getPagedForCollectionBackup(offset, limit)
}
