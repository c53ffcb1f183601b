/*
 * Prepares a Room builder for the fingerprint database file under the resolved data directory,
 * creating the sound folder first so the file can be opened. The builder is handed to
 * FingerprintDatabase.getInstance, which builds it once.
 */
package com.velnoro.app.data.fingerprint

import androidx.room3.Room
import androidx.room3.RoomDatabase
import com.velnoro.p3.data.room.SafeSQLiteDriver
import com.velnoro.p3.platform.tangle.TangleDirectoryResolver
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers

object FingerprintDatabaseFactory {
    /**
     * Builder for the on-device fingerprint database. The file lives at
     * `<data dir>/sound/fingerprints.db`; the directory is created if missing.
     */
    fun createBuilder(): RoomDatabase.Builder<FingerprintDatabase> {
        val tangleDir = TangleDirectoryResolver.tangleDataDir()
        val soundDir = Path.of(tangleDir, "sound")
        // This succeeds if the folder already exists and throws if it cannot be created.
        Files.createDirectories(soundDir)
        val dbPath = soundDir.resolve("fingerprints.db").toAbsolutePath().toString()
        // Because the migration fallback drops all tables, any version change without a migration
        // erases the stored index.
        return Room.databaseBuilder<FingerprintDatabase>(
            name = dbPath,
            factory = { provideDatabase() },
        )
            .setDriver(SafeSQLiteDriver())
            .setQueryCoroutineContext(Dispatchers.IO)
            .fallbackToDestructiveMigration(dropAllTables = true)
    }

    /**
     * Returns a new generated implementation on each call.
     */
    private fun provideDatabase(): FingerprintDatabase = FingerprintDatabaseConstructor.initialize()
}
