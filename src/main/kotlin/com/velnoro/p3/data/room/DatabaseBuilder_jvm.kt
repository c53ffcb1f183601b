package com.velnoro.p3.data.room

import androidx.room3.Room
import androidx.room3.RoomDatabase
import java.io.File
import kotlinx.coroutines.Dispatchers

/**
 * Room builder for the library database at [resolveDesktopDbPath], on the bundled SQLite driver
 * with the safety pragmas of [SafeSQLiteDriver] (WAL). Migrations and callbacks are added by
 * [AppDatabase.get].
 */
fun getDatabaseBuilder(): RoomDatabase.Builder<AppDatabase> {
    val dbFile = File(resolveDesktopDbPath())
    // The data folder may not exist yet on a first start.
    dbFile.absoluteFile.parentFile?.mkdirs()
    return Room.databaseBuilder<AppDatabase>(
        name = dbFile.absolutePath,
        factory = { AppDatabaseConstructor.initialize() },
    )
        .setDriver(SafeSQLiteDriver())
        .setQueryCoroutineContext(Dispatchers.IO)
}
