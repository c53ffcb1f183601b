/*
 * Upgrades the schema from version 30 to 31 in one pass. It widens the tags table with eleven
 * capability columns, then writes preference rows that later code can read to learn what
 * post-migration work remains. Every statement runs unconditionally, so a tags table that already
 * has any of these columns would make the ALTER fail with a duplicate-column error.
 */
package com.velnoro.p3.data.room

import androidx.room3.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.async.executeSQL

/**
 * Adds nullable tag capability columns and flags the tag-list
 * classification backfill as pending.
 */
class Migrations30To31 : Migration(30, 31) {
    /**
     * The columns carry no NOT NULL or default, so each existing tag row reads NULL in all eleven
     * columns until a later step writes them.
     */
    override suspend fun migrate(connection: SQLiteConnection) {
        connection.executeSQL("ALTER TABLE tags ADD COLUMN platform_list_kind TEXT")
        connection.executeSQL("ALTER TABLE tags ADD COLUMN visibility TEXT")
        connection.executeSQL("ALTER TABLE tags ADD COLUMN can_get_tracks INTEGER")
        connection.executeSQL("ALTER TABLE tags ADD COLUMN can_add_tracks INTEGER")
        connection.executeSQL("ALTER TABLE tags ADD COLUMN can_remove_tracks INTEGER")
        connection.executeSQL("ALTER TABLE tags ADD COLUMN has_order INTEGER")
        connection.executeSQL("ALTER TABLE tags ADD COLUMN can_reorder INTEGER")
        connection.executeSQL("ALTER TABLE tags ADD COLUMN allows_duplicate_tracks INTEGER")
        connection.executeSQL("ALTER TABLE tags ADD COLUMN can_rename_at_source INTEGER")
        connection.executeSQL("ALTER TABLE tags ADD COLUMN can_delete_at_source INTEGER")
        connection.executeSQL("ALTER TABLE tags ADD COLUMN can_place_in_folder INTEGER")

        // Marks the list classification backfill as pending.
        connection.executeSQL(
            "INSERT OR REPLACE INTO user_preferences (pref_key, pref_value) " +
                "VALUES ('post_migration.list_classification_backfill_v1', 'pending')",
        )
        // Sets the v2 post-cutover marker only where the v1 chain already completed.
        connection.executeSQL(
            "INSERT OR REPLACE INTO user_preferences (pref_key, pref_value) " +
                "SELECT 'post_cutover.v2', 'done' " +
                "WHERE EXISTS (SELECT 1 FROM user_preferences " +
                "WHERE pref_key = 'post_cutover.v1' AND pref_value = 'done')",
        )
    }
}
