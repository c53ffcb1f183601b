/*
 * Pages AlbumSourceEntity records out of the injected DAO and keeps no other state.
 */
package com.velnoro.data.sync

import com.velnoro.p3.data.room.daos.AlbumSourceDao
import com.velnoro.p3.data.room.entities.AlbumSourceEntity

/**
 * Backup page loader for AlbumSourceEntity.
 * Bound to AlbumSourceDao.getPagedForCollectionBackup().
 */
class AlbumSourceBackupPageLoader(
    private val dao: AlbumSourceDao,
) {
    /**
     * Offset and limit reach the DAO unchecked.
     */
    suspend fun fetchPage(
        offset: Int,
        limit: Int,
    ): List<AlbumSourceEntity> = dao.getPagedForCollectionBackup(offset, limit)
}
