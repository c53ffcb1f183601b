package com.velnoro.data.sync

import com.velnoro.p3.data.room.daos.LinkGroupDao
import com.velnoro.p3.data.room.entities.LinkGroupEntity

/**
 * Backup page loader for LinkGroupEntity.
 * Bound to LinkGroupDao.getPagedForCollectionBackup().
 */
class LinkGroupBackupPageLoader(private val dao: LinkGroupDao) {
    /**
     * Both paging arguments reach the DAO untouched; range checks, if any, belong to callers.
     */
    suspend fun fetchPage(offset: Int, limit: Int): List<LinkGroupEntity> =
        dao.getPagedForCollectionBackup(offset, limit)
}
