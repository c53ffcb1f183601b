/*
 * Upgrades the schema from 57 to 58: adds digest columns to sync_meta, creates sync_digest and
 * collection_dirty, and installs the matching objects after each table. Column and table steps
 * skip what already exists, so a partly migrated database can be upgraded.
 */
package com.velnoro.p3.data.room

import androidx.room3.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.async.executeSQL

/**
 * Schema 57 → 58:
 *  - sync_meta gains the nullable digest metadata columns;
 *  - sync_digest, one row per (scope, entity_type);
 *  - collection_dirty, one row per (tbl, row_id) with its seq;
 *  - the ledger-digest objects and the dirty-tracking objects.
 */
class Migration57To58 : Migration(57, 58) {
    override suspend fun migrate(connection: SQLiteConnection) {
        // These columns have no NOT NULL or default, so rows already in sync_meta get NULL in all
        // four.
        for ((column, type) in listOf(
            "digest_scope" to "TEXT",
            "digest_bucket" to "INTEGER",
            "digest_h1" to "INTEGER",
            "digest_h2" to "INTEGER",
        )) {
            // SQLite rejects adding a column that already exists, so each column is added only
            // when it is missing.
            if (!Migrations.hasColumn(connection, "sync_meta", column)) {
                connection.executeSQL("ALTER TABLE sync_meta ADD COLUMN $column $type")
            }
        }
        connection.executeSQL(
            """
            CREATE TABLE IF NOT EXISTS `sync_digest` (
                `scope` TEXT NOT NULL,
                `entity_type` TEXT NOT NULL,
                `row_count` INTEGER NOT NULL,
                `sum_h1` INTEGER NOT NULL,
                `sum_h2` INTEGER NOT NULL,
                PRIMARY KEY(`scope`, `entity_type`)
            )
            """.trimIndent(),
        )
        // This runs after sync_digest is created, so that table exists by this point.
        Migrations.installLedgerDigestObjects(connection)
        connection.executeSQL(
            """
            CREATE TABLE IF NOT EXISTS `collection_dirty` (
                `tbl` TEXT NOT NULL,
                `row_id` INTEGER NOT NULL,
                `seq` INTEGER NOT NULL,
                PRIMARY KEY(`tbl`, `row_id`)
            )
            """.trimIndent(),
        )
        // This likewise runs only once collection_dirty exists.
        Migrations.installDirtyTrackingObjects(connection)
    }
}
