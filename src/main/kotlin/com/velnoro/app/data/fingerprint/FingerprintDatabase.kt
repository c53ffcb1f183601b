package com.velnoro.app.data.fingerprint

import androidx.room3.ConstructedBy
import androidx.room3.Database
import androidx.room3.RoomDatabase
import java.util.concurrent.atomic.AtomicReference

/**
 * Room 3 database holding the fingerprint index, stored in its own file
 * (sound/fingerprints.db). Use [getInstance] with a builder from
 * [createBuilder]; every call returns the same shared instance.
 */
@Database(
    entities = [
        AudioFingerprintEntity::class,
        AudioMatchEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
@ConstructedBy(FingerprintDatabaseConstructor::class)
abstract class FingerprintDatabase : RoomDatabase() {
    abstract fun dao(): FingerprintDao

    companion object {
        private val INSTANCE = AtomicReference<FingerprintDatabase?>(null)

        fun getInstance(builder: RoomDatabase.Builder<FingerprintDatabase>): FingerprintDatabase {
            // Once set, later builders are ignored, whatever their configuration.
            INSTANCE.get()?.let { return it }
            val built = builder.build()
            // Concurrent callers may both build; only one instance is published.
            if (INSTANCE.compareAndSet(null, built)) return built
            // Another caller won the race: discard our copy and use theirs.
            runCatching { built.close() }
            // INSTANCE is never cleared, so it is non-null after losing the race.
            return INSTANCE.get()!!
        }
    }
}
