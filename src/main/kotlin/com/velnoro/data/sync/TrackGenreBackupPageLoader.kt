/*
 * Pages TrackGenreEntity records out of the injected DAO, one DAO call per request.
 */
package com.velnoro.data.sync

import com.velnoro.p3.data.room.daos.TrackGenreDao
import com.velnoro.p3.data.room.entities.TrackGenreEntity

/**
 * Backup page loader for TrackGenreEntity.
 * Bound to TrackGenreDao.getPagedForCollectionBackup().
 */
class TrackGenreBackupPageLoader(private val dao: TrackGenreDao) {
    /**
     * Offset and limit pass through unchecked.
     */
    suspend fun fetchPage(offset: Int, limit: Int): List<TrackGenreEntity> =
        dao.getPagedForCollectionBackup(offset, limit)
}
