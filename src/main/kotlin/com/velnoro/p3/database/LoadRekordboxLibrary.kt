/*
 * Opens a Rekordbox database read-only and summarises it. The summary holds the IDs of content
 * rows not locally deleted, the number of playlist rows with Attribute 0 that are not deleted, and
 * the first value from resolveDatabaseIds as the library ID.
 */
package com.velnoro.p3.database

import com.velnoro.p3.platform.rekordbox.connection.RekordboxLibrarySummary
import com.velnoro.p3.logging.Logger2
import java.sql.DriverManager

internal suspend fun JdbcRekordboxDataProvider.loadRekordboxLibrary(
    rekordboxDbPath: String,
): RekordboxLibrarySummary? {
    return try {
        DriverManager.getConnection(RekordboxRows.jdbcUrl(rekordboxDbPath, readonly = true)).use { conn ->
            val trackIds = mutableSetOf<String>()
            conn.createStatement().use { st ->
                st.executeQuery("SELECT ID FROM djmdContent WHERE rb_local_deleted = 0").use { rs ->
                    while (rs.next()) {
                        // Rows with a null ID are skipped, and the set keeps one copy of each ID.
                        rs.getString("ID")?.let { trackIds.add(it) }
                    }
                }
            }
            // If the query yields no row, the count falls back to zero.
            val playlistCount =
                conn.createStatement().use { st ->
                    st.executeQuery(
                        "SELECT COUNT(*) AS count FROM djmdPlaylist WHERE Attribute = 0 AND rb_local_deleted = 0",
                    ).use { rs -> if (rs.next()) rs.getInt("count") else 0 }
                }

            RekordboxLibrarySummary(
                libraryId = resolveDatabaseIds(conn).first,
                trackIds = trackIds,
                playlistCount = playlistCount,
            )
        }
    } catch (e: Exception) {
        // Any exception, whether from connecting, querying or building the summary, is logged
        // here, and callers get null instead.
        Logger2.instance().error("JdbcRekordboxDataProvider", "Couldn't read the Rekordbox library at $rekordboxDbPath", e)
        null
    }
}
