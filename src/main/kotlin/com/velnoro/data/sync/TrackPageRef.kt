/*
 * Returns one page of tracks for collection backup, passing the offset and limit straight to the
 * DAO.
 */
package com.velnoro.data.sync

import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.entities.TrackEntity

private class TrackPageRef(
    private val dao: TrackDao,
) {
    suspend operator fun invoke(offset: Int, limit: Int): List<TrackEntity> =
        dao.getPagedForCollectionBackup(offset, limit)
}
