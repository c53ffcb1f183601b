package com.velnoro.data.sync

import com.velnoro.p3.data.room.daos.GenreDao
import com.velnoro.p3.data.room.entities.GenreEntity

/**
 * Backup page loader for GenreEntity.
 * Bound to GenreDao.getPagedForCollectionBackup().
 */
class GenreBackupPageLoader(private val dao: GenreDao) {
    /**
     * Offset and limit go straight to the DAO with no local validation.
     */
    suspend fun fetchPage(offset: Int, limit: Int): List<GenreEntity> =
        dao.getPagedForCollectionBackup(offset, limit)
}
