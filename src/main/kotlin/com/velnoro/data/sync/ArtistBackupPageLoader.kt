package com.velnoro.data.sync

import com.velnoro.p3.data.room.daos.ArtistDao
import com.velnoro.p3.data.room.entities.ArtistEntity

/**
 * Backup page loader for ArtistEntity.
 * Bound to ArtistDao.getPagedForCollectionBackup().
 */
class ArtistBackupPageLoader(private val dao: ArtistDao) {
    /**
     * No bounds checks: the DAO receives offset and limit exactly as given.
     */
    suspend fun fetchPage(offset: Int, limit: Int): List<ArtistEntity> =
        dao.getPagedForCollectionBackup(offset, limit)
}
