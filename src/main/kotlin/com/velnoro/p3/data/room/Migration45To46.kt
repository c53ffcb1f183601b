/*
 * Reshapes Apple Music favourite-songs rows in the tags table from playlist form into unordered,
 * library-kind tags during the 45-to-46 step.
 */
package com.velnoro.p3.data.room

import androidx.room3.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.async.executeSQL
import com.velnoro.djlibrary.domain.core.PlatformListKinds

class Migration45To46 : Migration(45, 46) {
    override suspend fun migrate(connection: SQLiteConnection) {
        // Leaves the database unchanged when there is no tags table, so the UPDATE never runs
        // against a missing table.
        if (!Migrations.hasTable(connection, "tags")) return

        // Turns Apple Music "Favorite Songs" entries still stored as playlists into unordered tags.
        val sql = """
            UPDATE tags SET
                type = 'Tag',
                platform_list_kind = '${PlatformListKinds.appleMusicLibrary}',
                visibility = COALESCE(visibility, 'User'),
                can_get_tracks = 1,
                can_add_tracks = 1,
                can_remove_tracks = 0,
                has_order = 0,
                can_reorder = 0,
                allows_duplicate_tracks = 0,
                can_rename_at_source = 0,
                can_delete_at_source = 0,
                can_place_in_folder = 0
            WHERE tag_source = 'AppleMusic'
              AND (LOWER(TRIM(name)) = 'favorite songs' OR LOWER(TRIM(name)) = 'favourite songs')
              AND (
                type = 'Playlist'
                OR has_order = 1
                OR platform_list_kind = '${PlatformListKinds.appleMusicPlaylist}'
                OR platform_list_kind IS NULL
              )
        """.trimIndent()

        // Names match after trimming and lowercasing in either spelling, so ' Favourite Songs '
        // qualifies; an existing visibility is kept and only a null one becomes 'User'.
        connection.executeSQL(sql)
    }
}
