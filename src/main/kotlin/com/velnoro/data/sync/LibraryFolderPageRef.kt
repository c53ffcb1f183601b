/*
 * Fetches one page of library folders for collection backup from the DAO, by offset and limit.
 */
package com.velnoro.data.sync

import com.velnoro.p3.data.room.daos.LibraryFolderDao
import com.velnoro.p3.data.room.entities.LibraryFolderEntity

private class LibraryFolderPageRef(
    private val dao: LibraryFolderDao,
) {
    suspend operator fun invoke(offset: Int, limit: Int): List<LibraryFolderEntity> =
        dao.getPagedForCollectionBackup(offset, limit)
}
