package com.velnoro.p3.data.room

import androidx.room3.migration.Migration
import androidx.sqlite.SQLiteConnection

/**
 * Installs the phase-one performance objects, then seeds the tangle source instance.
 */
class Migration19To20 : Migration(19, 20) {
    override suspend fun migrate(connection: SQLiteConnection) {
        // Performance objects are installed first, then the seed.
        Migrations.installPhaseOnePerformanceObjects(connection)
        Migrations.seedTangleSourceInstance(connection)
    }
}
