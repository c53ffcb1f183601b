package com.velnoro.data.sync

import com.velnoro.p3.data.room.daos.AlbumDao
import com.velnoro.p3.data.room.entities.AlbumEntity

/**
 * Backup page loader for AlbumEntity.
 * Bound to AlbumDao.getPagedForCollectionBackup().
 */
class AlbumBackupPageLoader(private val dao: AlbumDao) {
    /**
     * Offset and limit are forwarded verbatim; this class adds no checks of its own.
     */
    suspend fun fetchPage(offset: Int, limit: Int): List<AlbumEntity> =
        dao.getPagedForCollectionBackup(offset, limit)
}
