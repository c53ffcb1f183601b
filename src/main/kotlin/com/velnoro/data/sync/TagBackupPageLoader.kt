package com.velnoro.data.sync

import com.velnoro.p3.data.room.daos.TagDao
import com.velnoro.p3.data.room.entities.TagEntity

/** Backup page loader for TagEntity, bound to TagDao.getPagedForCollectionBackup(). */
class TagBackupPageLoader(private val dao: TagDao) {
    /**
     * Forwards both arguments as given; callers own paging, including negative or zero values.
     */
    suspend fun fetchPage(offset: Int, limit: Int): List<TagEntity> =
        dao.getPagedForCollectionBackup(offset, limit)
}
