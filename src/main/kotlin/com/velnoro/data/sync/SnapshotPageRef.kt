/*
 * Fetches one page of snapshots for collection backup through the DAO, given an offset and row
 * limit.
 */
package com.velnoro.data.sync

import com.velnoro.p3.data.room.daos.SnapshotDao
import com.velnoro.p3.data.room.entities.SnapshotEntity

private class SnapshotPageRef(
    private val dao: SnapshotDao,
) {
    suspend operator fun invoke(offset: Int, limit: Int): List<SnapshotEntity> =
        dao.getPagedForCollectionBackup(offset, limit)
}
