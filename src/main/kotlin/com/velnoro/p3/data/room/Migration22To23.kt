/*
 * Upgrades the schema from version 22 to 23. Tags gain a nullable parent folder reference. A new
 * library_folders table stores folders per source, keyed by source type, source instance and the
 * folder's id at that source, each with its own nullable parent reference.
 */
package com.velnoro.p3.data.room

import androidx.room3.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.async.executeSQL

internal class Migration22To23 : Migration(22, 23) {
    override suspend fun migrate(connection: SQLiteConnection) {
        // The added column is nullable with no default, so existing tag rows get NULL.
        connection.executeSQL("ALTER TABLE tags ADD COLUMN parent_folder_id_at_source TEXT")
        // Deleting a source_instances row cascades to delete its folders.
        connection.executeSQL(
            "CREATE TABLE IF NOT EXISTS library_folders (\n" +
                "    source_type TEXT NOT NULL,\n" +
                "    source_id INTEGER NOT NULL,\n" +
                "    folder_id_at_source TEXT NOT NULL,\n" +
                "    name TEXT NOT NULL,\n" +
                "    parent_folder_id_at_source TEXT,\n" +
                "    position INTEGER NOT NULL,\n" +
                "    status TEXT NOT NULL,\n" +
                "    created_at INTEGER NOT NULL,\n" +
                "    updated_at INTEGER NOT NULL,\n" +
                "    PRIMARY KEY(source_type, source_id, folder_id_at_source),\n" +
                "    FOREIGN KEY(source_id) REFERENCES source_instances(id) ON UPDATE NO ACTION ON DELETE CASCADE\n" +
                ")"
        )
        connection.executeSQL("CREATE INDEX IF NOT EXISTS index_library_folders_source_id ON library_folders(source_id)")
        // The index leads with source type and source id, so it serves queries filtering on those,
        // optionally narrowed further by parent.
        connection.executeSQL(
            "CREATE INDEX IF NOT EXISTS index_library_folders_source_type_source_id_parent_folder_id_at_source " +
                "ON library_folders(source_type, source_id, parent_folder_id_at_source)"
        )
    }
}
