package com.velnoro.p3.data.room

import androidx.room3.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.async.executeSQL

/**
 * Migration from version 7 to 8: rebuilds track_tags with track_id_at_source as part of the primary key.
 *
 * Existing rows are kept; track_id_at_source is taken from the row itself, from a matching
 * track_sources entry, or left empty when neither is available.
 */
internal class Migration7To8 : Migration(7, 8) {
    /**
     * Step 2a runs before 2b and 2c, and every copy uses INSERT OR IGNORE, so when two rows
     * collide on the new primary key the first one inserted is kept. A row's own
     * track_id_at_source therefore wins over one looked up in track_sources. A track with several
     * track_sources rows for the same source_id yields one copy per external id in step 2b. The
     * NOT EXISTS in step 2c keeps 2b and 2c from covering the same rows.
     */
    override suspend fun migrate(connection: SQLiteConnection) {
        // Step 1: Create new table with track_id_at_source in the PK
        connection.executeSQL(
            "CREATE TABLE IF NOT EXISTS track_tags_new (\n" +
            "    tag_source TEXT NOT NULL,\n" +
            "    source_id INTEGER NOT NULL,\n" +
            "    track_id INTEGER NOT NULL,\n" +
            "    tag_id_at_source TEXT NOT NULL,\n" +
            "    status TEXT NOT NULL DEFAULT 'ACTIVE',\n" +
            "    track_id_at_source TEXT NOT NULL DEFAULT '',\n" +
            "    PRIMARY KEY (track_id, tag_source, source_id, tag_id_at_source, track_id_at_source),\n" +
            "    FOREIGN KEY (track_id) REFERENCES tracks(track_id) ON DELETE CASCADE,\n" +
            "    FOREIGN KEY (tag_source, source_id, tag_id_at_source) REFERENCES tags(tag_source, source_id, tag_id_at_source) ON DELETE CASCADE ON UPDATE CASCADE\n" +
            ")",
        )

        // Step 2a: Copy rows with non-empty track_id_at_source (already set, copy as-is)
        connection.executeSQL(
            "INSERT OR IGNORE INTO track_tags_new (tag_source, source_id, track_id, tag_id_at_source, status, track_id_at_source)\n" +
            "SELECT tag_source, source_id, track_id, tag_id_at_source, status, track_id_at_source\n" +
            "FROM track_tags\n" +
            "WHERE track_id_at_source IS NOT NULL AND track_id_at_source != ''",
        )

        // Step 2b: Pre-populate track_id_at_source from track_sources (match source_id) for rows where it's empty/null
        connection.executeSQL(
            "INSERT OR IGNORE INTO track_tags_new (tag_source, source_id, track_id, tag_id_at_source, status, track_id_at_source)\n" +
            "SELECT tt.tag_source, tt.source_id, tt.track_id, tt.tag_id_at_source, tt.status, ts.track_id_at_source\n" +
            "FROM track_tags tt\n" +
            "JOIN track_sources ts ON ts.track_id = tt.track_id AND ts.source_id = tt.source_id\n" +
            "WHERE tt.track_id_at_source IS NULL OR tt.track_id_at_source = ''",
        )

        // Step 2c: Rows with empty/null track_id_at_source and no matching track_sources entry keep an empty value
        connection.executeSQL(
            "INSERT OR IGNORE INTO track_tags_new (tag_source, source_id, track_id, tag_id_at_source, status, track_id_at_source)\n" +
            "SELECT tt.tag_source, tt.source_id, tt.track_id, tt.tag_id_at_source, tt.status, ''\n" +
            "FROM track_tags tt\n" +
            "WHERE (tt.track_id_at_source IS NULL OR tt.track_id_at_source = '')\n" +
            "  AND NOT EXISTS (\n" +
            "    SELECT 1 FROM track_sources ts\n" +
            "    WHERE ts.track_id = tt.track_id AND ts.source_id = tt.source_id\n" +
            "  )",
        )

        // The old table is dropped only after all three copies have run, because every row is read
        // from it.
        connection.executeSQL("DROP TABLE track_tags")
        // The rename cannot run before the drop, since the name track_tags would still be taken.
        connection.executeSQL("ALTER TABLE track_tags_new RENAME TO track_tags")

        // Recreate indices
        connection.executeSQL("CREATE INDEX IF NOT EXISTS index_track_tags_track_id ON track_tags (track_id)")
        // The indices on the old table went away with DROP TABLE, so they are created again on the
        // renamed table.
        connection.executeSQL("CREATE INDEX IF NOT EXISTS index_track_tags_tag_source_source_id_tag_id_at_source ON track_tags (tag_source, source_id, tag_id_at_source)")
        connection.executeSQL("CREATE INDEX IF NOT EXISTS index_track_tags_source_id ON track_tags (source_id)")
        connection.executeSQL("CREATE INDEX IF NOT EXISTS index_track_tags_track_id_at_source ON track_tags (track_id_at_source)")
    }
}
