/*
 * Moves the schema from version 17 to 18. It first writes two 'pending' rows into
 * user_preferences, one for album dedup and one for album orphan cleanup. It then creates the
 * album_merge_suggestions table, whose two album references cascade on delete, and adds its
 * indexes.
 */
package com.velnoro.p3.data.room

import androidx.sqlite.async.executeSQL
import androidx.room3.migration.Migration
import androidx.sqlite.SQLiteConnection

/**
 * Adds the `album_merge_suggestions` table and its indexes.
 *
 * Also marks the album dedup and album orphan cleanup post-migration jobs as pending.
 */
class Migration17To18 : Migration(17, 18) {
    /**
     * The statements run in the order written on the single connection that is passed in. Any SQL
     * error is thrown out of migrate, so the later statements do not run.
     */
    override suspend fun migrate(connection: SQLiteConnection) {
        // 1. Mark the album post-migration jobs as pending
        connection.executeSQL("INSERT OR REPLACE INTO user_preferences (pref_key, pref_value) VALUES ('post_migration.album_dedup_v1', 'pending')")
        // If a row with this key collides on a unique key, INSERT OR REPLACE overwrites it with
        // 'pending' instead of failing.
        connection.executeSQL("INSERT OR REPLACE INTO user_preferences (pref_key, pref_value) VALUES ('post_migration.album_orphan_cleanup_v1', 'pending')")

        // 2. Create album_merge_suggestions table
        connection.executeSQL("""
            CREATE TABLE IF NOT EXISTS album_merge_suggestions (
                id          INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                album_id_a  INTEGER NOT NULL,
                album_id_b  INTEGER NOT NULL,
                score       REAL    NOT NULL,
                status      TEXT    NOT NULL,
                created_at  INTEGER NOT NULL,
                updated_at  INTEGER NOT NULL,
                FOREIGN KEY (album_id_a) REFERENCES albums(album_id) ON DELETE CASCADE,
                FOREIGN KEY (album_id_b) REFERENCES albums(album_id) ON DELETE CASCADE
            )
        """.trimIndent())
        // This allows at most one suggestion per ordered pair: (1, 2) and (2, 1) are different
        // keys, so both may exist.
        connection.executeSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_album_merge_suggestions_album_id_a_album_id_b ON album_merge_suggestions (album_id_a, album_id_b)")
        // Each album column has its own index, which serves lookups and the ON DELETE CASCADE
        // scans when an albums row is deleted.
        connection.executeSQL("CREATE INDEX IF NOT EXISTS index_album_merge_suggestions_album_id_a ON album_merge_suggestions (album_id_a)")
        // album_id_b is not the leading column of the composite index, so only this index serves
        // lookups by album_id_b alone.
        connection.executeSQL("CREATE INDEX IF NOT EXISTS index_album_merge_suggestions_album_id_b ON album_merge_suggestions (album_id_b)")
        // This index lets rows be filtered by their status text without scanning the whole table.
        connection.executeSQL("CREATE INDEX IF NOT EXISTS index_album_merge_suggestions_status ON album_merge_suggestions (status)")
    }
}
