package com.velnoro.p3.data.room

import androidx.room3.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.async.executeSQL
import com.velnoro.djlibrary.domain.core.PlatformListKinds

/**
 * Migration: set can_remove_tracks = 1 for Apple Music rows of the library list kind.
 *
 * Rows with tag_id_at_source = 'apple-music-library' are left unchanged.
 */
class Migration64To65 : Migration(64, 65) {
    override suspend fun migrate(connection: SQLiteConnection) {
        // With no tags table there are no rows to update, so the migration does nothing.
        if (!Migrations.hasTable(connection, "tags")) return
        // Only matching rows are set to 1, and no row is reset to 0. The list kind value is
        // written into the SQL as a quoted literal.
        connection.executeSQL(
            """
                UPDATE tags SET can_remove_tracks = 1
                WHERE tag_source = 'AppleMusic'
                  AND platform_list_kind = '${PlatformListKinds.appleMusicLibrary.value}'
                  AND tag_id_at_source <> 'apple-music-library'
                """.trimIndent()
        )
    }
}
