/*
 * Serves TrackAlbumEntity records one offset-limit page per call from the injected DAO.
 */
package com.velnoro.data.sync

import com.velnoro.p3.data.room.daos.TrackAlbumDao
import com.velnoro.p3.data.room.entities.TrackAlbumEntity

/**
 * Backup page loader for TrackAlbumEntity.
 * Bound to TrackAlbumDao.getPagedForCollectionBackup().
 */
class TrackAlbumBackupPageLoader(private val dao: TrackAlbumDao) {
    /**
     * Returns the DAO's list as is.
     */
    suspend fun fetchPage(offset: Int, limit: Int): List<TrackAlbumEntity> =
        dao.getPagedForCollectionBackup(offset, limit)
}
