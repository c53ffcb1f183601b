/*
 * Moves the schema from version 1 to 2 by adding indexes only; no table or row is changed. Because
 * of IF NOT EXISTS, an index name that already exists is skipped and the migration goes on.
 */
package com.velnoro.p3.data.room

import androidx.sqlite.async.executeSQL
import androidx.room3.migration.Migration
import androidx.sqlite.SQLiteConnection

/**
 * Adds missing indexes to existing tables.
 *
 * track_sources(source_id)
 * track_sources(track_source, source_id, track_id_at_source)
 * track_children(parent_track_id)
 * track_children(child_source, source_id, child_id_at_source)
 * track_playlist_positions(track_id, added_at)
 * tags(source_id)
 * tags(type)
 * track_tags(source_id)
 */
class Migration1To2 : Migration(1, 2) {
    /**
     * If a named table or column does not exist, that statement throws and the indexes after it
     * are not created.
     */
    override suspend fun migrate(connection: SQLiteConnection) {
        connection.executeSQL("CREATE INDEX IF NOT EXISTS `index_track_sources_source_id` ON `track_sources` (`source_id`)")
        // The columns are matched from the left. This index serves track_source alone, then with
        // source_id, then with all three, but not source_id alone, which uses the previous index.
        connection.executeSQL("CREATE INDEX IF NOT EXISTS `index_track_sources_track_source_source_id_track_id_at_source` ON `track_sources` (`track_source`, `source_id`, `track_id_at_source`)")
        connection.executeSQL("CREATE INDEX IF NOT EXISTS `index_track_children_parent_track_id` ON `track_children` (`parent_track_id`)")
        connection.executeSQL("CREATE INDEX IF NOT EXISTS `index_track_children_child_source_source_id_child_id_at_source` ON `track_children` (`child_source`, `source_id`, `child_id_at_source`)")
        // Entries for a single track_id are stored in added_at order, so such rows can be read
        // already sorted by added_at.
        connection.executeSQL("CREATE INDEX IF NOT EXISTS `index_track_playlist_positions_track_id_added_at` ON `track_playlist_positions` (`track_id`, `added_at`)")
        connection.executeSQL("CREATE INDEX IF NOT EXISTS `index_tags_source_id` ON `tags` (`source_id`)")
        connection.executeSQL("CREATE INDEX IF NOT EXISTS `index_tags_type` ON `tags` (`type`)")
        connection.executeSQL("CREATE INDEX IF NOT EXISTS `index_track_tags_source_id` ON `track_tags` (`source_id`)")
    }
}
