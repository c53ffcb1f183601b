/*
 * Builds the per-source track layer of the schema: each source_tracks row ties one item,
 * identified by source_type, source_id and id_at_source, to a parent row in tracks, and the two
 * link tables attach tag membership and playlist positions to that row. Every statement runs in a
 * fixed order on the connection Room passes in. Each CREATE uses IF NOT EXISTS, so a table or
 * index that is already present is left as it is. Deleting a track, source instance or tag
 * cascades down to these rows, while deleting an album only clears album_id.
 */
package com.velnoro.p3.data.room

import androidx.room3.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.async.executeSQL

/**
 * Adds the `source_tracks` table, the `album_sources` table (via
 * [Migrations.ensureAlbumSourcesTable]), and the `source_track_tags` /
 * `source_track_playlist_positions` tables with their indices, all as CREATE-IF-NOT-EXISTS.
 * Finally stamps a `user_preferences` row marking the source_tracks backfill as pending.
 */
internal class Migration13To14 : Migration(13, 14) {
    /**
     * Only DDL and one preference write run here, so no existing rows are read or copied; the data
     * itself is filled later by whatever acts on the pending preference key.
     */
    override suspend fun migrate(connection: SQLiteConnection) {
        connection.executeSQL(
            """
            CREATE TABLE IF NOT EXISTS source_tracks (
                id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                parent_track_id INTEGER NOT NULL,
                source_type TEXT NOT NULL,
                source_id INTEGER NOT NULL,
                id_at_source TEXT NOT NULL,
                album_id INTEGER,
                title TEXT,
                artists_json TEXT,
                album_name TEXT,
                duration_seconds INTEGER,
                bpm REAL,
                key_note TEXT,
                release_date TEXT,
                label TEXT,
                star_rating INTEGER,
                comments TEXT,
                color_id INTEGER,
                created_at INTEGER NOT NULL,
                updated_at INTEGER NOT NULL,
                FOREIGN KEY (parent_track_id) REFERENCES tracks(track_id) ON DELETE CASCADE,
                FOREIGN KEY (source_id) REFERENCES source_instances(id) ON DELETE CASCADE,
                FOREIGN KEY (album_id) REFERENCES albums(album_id) ON DELETE SET NULL
            )
            """.trimIndent(),
        )
        // SQLite does not index foreign-key columns on its own, so this index and the source_id
        // and album_id indices let a cascade from tracks, source_instances or albums find child
        // rows without a full table scan.
        connection.executeSQL("CREATE INDEX IF NOT EXISTS index_source_tracks_parent_track_id ON source_tracks(parent_track_id)")
        connection.executeSQL("CREATE INDEX IF NOT EXISTS index_source_tracks_source_type_id_at_source ON source_tracks(source_type, id_at_source)")
        connection.executeSQL("CREATE INDEX IF NOT EXISTS index_source_tracks_source_id ON source_tracks(source_id)")
        connection.executeSQL("CREATE INDEX IF NOT EXISTS index_source_tracks_album_id ON source_tracks(album_id)")
        // This index adds source_id between the two columns of the index above, so a lookup of one
        // item inside one specific source instance can be answered from this index alone.
        connection.executeSQL(
            "CREATE INDEX IF NOT EXISTS index_source_tracks_source_type_source_id_id_at_source " +
                "ON source_tracks(source_type, source_id, id_at_source)",
        )
        Migrations.ensureAlbumSourcesTable(connection)
        // The composite key allows each source track to link to a given tag only once, and the tag
        // is named by the same three columns that key tags. ON UPDATE CASCADE keeps these links
        // valid if those key columns are rewritten.
        connection.executeSQL(
            """
            CREATE TABLE IF NOT EXISTS source_track_tags (
                source_track_id INTEGER NOT NULL,
                tag_source TEXT NOT NULL,
                source_id INTEGER NOT NULL,
                tag_id_at_source TEXT NOT NULL,
                status TEXT NOT NULL,
                PRIMARY KEY (source_track_id, tag_source, source_id, tag_id_at_source),
                FOREIGN KEY (source_track_id) REFERENCES source_tracks(id) ON DELETE CASCADE,
                FOREIGN KEY (tag_source, source_id, tag_id_at_source)
                    REFERENCES tags(tag_source, source_id, tag_id_at_source)
                    ON DELETE CASCADE ON UPDATE CASCADE
            )
            """.trimIndent(),
        )
        connection.executeSQL("CREATE INDEX IF NOT EXISTS index_source_track_tags_source_track_id ON source_track_tags(source_track_id)")
        // This index covers the tag-side foreign key, so deleting or rekeying a tag can find its
        // link rows without a scan.
        connection.executeSQL("CREATE INDEX IF NOT EXISTS index_source_track_tags_tag_source_source_id_tag_id_at_source ON source_track_tags(tag_source, source_id, tag_id_at_source)")
        // Because position is part of the primary key, one source track can sit in the same
        // playlist more than once. For example, the same item at positions 3 and 7 is stored as
        // two rows.
        connection.executeSQL(
            """
            CREATE TABLE IF NOT EXISTS source_track_playlist_positions (
                source_track_id INTEGER NOT NULL,
                tag_source TEXT NOT NULL,
                source_id INTEGER NOT NULL,
                tag_id_at_source TEXT NOT NULL,
                position INTEGER NOT NULL,
                added_at INTEGER,
                playlist_item_id_at_source TEXT,
                status TEXT NOT NULL,
                PRIMARY KEY (source_track_id, tag_source, source_id, tag_id_at_source, position),
                FOREIGN KEY (source_track_id) REFERENCES source_tracks(id) ON DELETE CASCADE,
                FOREIGN KEY (tag_source, source_id, tag_id_at_source)
                    REFERENCES tags(tag_source, source_id, tag_id_at_source)
                    ON DELETE CASCADE ON UPDATE CASCADE
            )
            """.trimIndent(),
        )
        connection.executeSQL("CREATE INDEX IF NOT EXISTS index_source_track_playlist_positions_source_track_id ON source_track_playlist_positions(source_track_id)")
        connection.executeSQL("CREATE INDEX IF NOT EXISTS index_source_track_playlist_positions_tag_source_source_id_tag_id_at_source ON source_track_playlist_positions(tag_source, source_id, tag_id_at_source)")
        // This index serves lookups that order or filter one source track's playlist entries by
        // added_at. Rows whose added_at is null are still included in it.
        connection.executeSQL("CREATE INDEX IF NOT EXISTS index_source_track_playlist_positions_source_track_id_added_at ON source_track_playlist_positions(source_track_id, added_at)")
        // Marks the source_tracks backfill as pending.
        connection.executeSQL("INSERT OR REPLACE INTO user_preferences (pref_key, pref_value) VALUES ('post_migration.source_tracks_backfill_v1', 'pending')")
    }
}
