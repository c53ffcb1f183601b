package com.velnoro.p3.data.sound

import androidx.room3.Room
import androidx.room3.RoomDatabase
import com.velnoro.p3.data.room.SafeSQLiteDriver
import com.velnoro.p3.platform.tangle.TangleDirectoryResolver
import kotlinx.coroutines.Dispatchers
import java.nio.file.Files
import java.nio.file.Path

// Builds the Room database for sound profiles, stored as "sound/profiles.db" under the app data
// directory. All connections go through a SafeSQLiteDriver; queries run on the IO dispatcher.
fun createBuilder(): RoomDatabase.Builder<SoundProfileDatabase> {
    // Creates the "sound" directory and any missing parents before Room opens the file, since
    // SQLite does not create missing directories. Directories that already exist are left alone.
    val dir = Path.of(TangleDirectoryResolver.tangleDataDir(), "sound").also {
        Files.createDirectories(it)
    }
    val dbFile = dir.resolve("profiles.db")
    // The absolute path keeps the database location independent of the working directory.
    return Room
        .databaseBuilder<SoundProfileDatabase>(
            name = dbFile.toAbsolutePath().toString(),
            factory = { SoundProfileDatabaseConstructor.create() },
        )
        // Route every low-level connection through SafeSQLiteDriver.
        .setDriver(SafeSQLiteDriver())
        .setQueryCoroutineContext(Dispatchers.IO)
}
