package com.velnoro.app.data.fingerprint

import androidx.room3.RoomDatabaseConstructor

/** Room 3 per-database constructor; creates the generated [FingerprintDatabase_Impl]. */
internal object FingerprintDatabaseConstructor : RoomDatabaseConstructor<FingerprintDatabase> {
    /**
     * Builds a new instance per call; getInstance enforces sharing.
     */
    override fun initialize(): FingerprintDatabase = FingerprintDatabase_Impl()
}
