/*
 * Reads TrackArtistEntity records in pages by handing each offset and limit to the injected DAO.
 */
package com.velnoro.data.sync

import com.velnoro.p3.data.room.daos.TrackArtistDao
import com.velnoro.p3.data.room.entities.TrackArtistEntity

/**
 * Backup page loader for TrackArtistEntity.
 * Bound to TrackArtistDao.getPagedForCollectionBackup().
 */
class TrackArtistBackupPageLoader(private val dao: TrackArtistDao) {
    /**
     * Keeps no state between calls.
     */
    suspend fun fetchPage(offset: Int, limit: Int): List<TrackArtistEntity> =
        dao.getPagedForCollectionBackup(offset, limit)
}
