/*
 * Lets a caller pull SourceTrackPlaylistPositionEntity records in offset-limit pages, each call
 * delegating to the injected DAO with nothing cached between calls.
 */
package com.velnoro.data.sync

import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.entities.SourceTrackPlaylistPositionEntity

/**
 * Backup page loader for SourceTrackPlaylistPositionEntity.
 * Bound to SourceTrackPlaylistPositionDao.getPagedForCollectionBackup().
 */
class SourceTrackPlaylistPositionBackupPageLoader(
    private val dao: SourceTrackPlaylistPositionDao,
) {
    /**
     * Arguments are passed on unchanged.
     */
    suspend fun fetchPage(offset: Int, limit: Int): List<SourceTrackPlaylistPositionEntity> =
        dao.getPagedForCollectionBackup(offset, limit)
}
