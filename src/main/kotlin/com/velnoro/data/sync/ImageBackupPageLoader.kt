package com.velnoro.data.sync

import com.velnoro.p3.data.room.daos.ImageDao
import com.velnoro.p3.data.room.entities.ImageEntity

/**
 * Backup page loader for ImageEntity.
 * Bound to ImageDao.getPagedForCollectionBackup().
 */
class ImageBackupPageLoader(private val dao: ImageDao) {
    /**
     * Forwards offset and limit as given; callers must supply sensible paging values.
     */
    suspend fun fetchPage(offset: Int, limit: Int): List<ImageEntity> =
        dao.getPagedForCollectionBackup(offset, limit)
}
