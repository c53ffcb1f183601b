package com.velnoro.data.sync

import androidx.room3.RoomDatabase
import androidx.sqlite.SQLiteConnection
import com.velnoro.domain.sync.collection.CollectionSyncCursor

/** Resets the collection sync watermark to zero when the database is created. */
class SyncDatabaseCallback(
    private val collection: CollectionSyncCursor,
) : RoomDatabase.Callback() {
    override suspend fun onCreate(connection: SQLiteConnection) {
        super.onCreate(connection)
        // Room calls this only when the file is first created, not on later opens, so syncing
        // starts from zero.
        collection.setWatermark(0L)
    }
}
