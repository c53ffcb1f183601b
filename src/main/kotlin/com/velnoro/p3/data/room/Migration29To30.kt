/*
 * Calls the three Migrations helpers in order on the same connection: ensure the table, backfill
 * from track sources, then clean up dangling rows.
 */
package com.velnoro.p3.data.room

import androidx.room3.migration.Migration
import androidx.sqlite.SQLiteConnection

class Migration29To30 : Migration(29, 30) {
  override suspend fun migrate(connection: SQLiteConnection) {
    Migrations.ensureAlbumSourcesTable(connection)
    Migrations.backfillAlbumSourcesFromTrackSources(connection)
    Migrations.cleanupDanglingAlbumSources(connection)
  }
}
