package com.velnoro.p3.database

import com.velnoro.app.data.file.FileTimestamps
import com.velnoro.platform.rekordbox.RekordboxFolder
import com.velnoro.platform.rekordbox.RekordboxTag
import com.velnoro.p3.platform.rekordbox.connection.RekordboxDataProvider
import com.velnoro.platform.rekordbox.live.RekordboxLiveWriter
import java.sql.SQLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reads folders, playlists, tags and tag categories from the Rekordbox database.
class JdbcRekordboxDataProvider :
    RekordboxDataProvider {
    private val tagReader: (String) -> Map<String, Any?>
    private val fileLoader: (String) -> FileTimestamps
    private val liveClient: RekordboxLiveWriter
    private var cachedName: String? = null

    override suspend fun loadFolders(): List<RekordboxFolder> =
        withContext(Dispatchers.IO) {
            stopLiveSession()
            val folders = mutableListOf<RekordboxFolder>()
            val sql = """
            SELECT ID, Name, ParentID, Seq
            FROM djmdMyTag
            WHERE Attribute = 1 AND rb_local_deleted = 0
        """.trimIndent()

            try {
                // When connection is null, use runs with a null statement, the loop never starts
                // and an empty list is returned rather than an error.
                connection?.createStatement().use { stmt ->
                    stmt?.executeQuery(sql).use { rs ->
                        while (rs != null && rs.next()) {
                            // A ParentID of "root" becomes a null parentId, marking a top-level
                            // entry; a NULL Seq gives sortOrder 0.
                            folders.add(
                                RekordboxFolder(
                                    categoryId = RekordboxRows.getCategoryTagName(rs.getString("ID")),
                                    title = rs.getString("Name"),
                                    parentId = rs.getString("ParentID").takeIf { it != "root" },
                                    sortOrder = rs.getInt("Seq").takeIf { !rs.wasNull() } ?: 0,
                                ),
                            )
                        }
                    }
                }
                folders
            } catch (ex: SQLException) {
                // Only SQLException is wrapped, keeping it as the cause; other exceptions
                // propagate unchanged.
                throw Exception("Failed to fetch MyTag categories: ${ex.message}", ex)
            }
        }

    override suspend fun loadPlaylists(): List<RekordboxFolder> {
        return withContext(Dispatchers.IO) {
            stopLiveSession()
            val playlistFolders = mutableListOf<RekordboxFolder>()
            // Same table as loadTags but with Attribute = 1, so the two lists never share a row.
            val sql = """
            SELECT ID, Name, ParentID, Seq
            FROM djmdPlaylist
            WHERE Attribute = 1 AND rb_local_deleted = 0
        """
                .trimIndent()

            try {
                connection?.createStatement().use { stmt ->
                    stmt?.executeQuery(sql).use { rs ->
                        while (rs != null && rs.next()) {
                            // Same row mapping as loadFolders, except ID is used as categoryId
                            // without conversion.
                            playlistFolders.add(
                                RekordboxFolder(
                                    categoryId = rs.getString("ID"),
                                    title = rs.getString("Name"),
                                    parentId = rs.getString("ParentID").takeIf { it != "root" },
                                    sortOrder = rs.getInt("Seq").takeIf { !rs.wasNull() } ?: 0,
                                ),
                            )
                        }
                    }
                }
                playlistFolders
            } catch (ex: SQLException) {
                throw Exception("Failed to fetch folders: ${ex.message}", ex)
            }
        }
    }

    override suspend fun loadTags(): List<RekordboxTag> {
        // The conversion to RekordboxTag runs after withContext returns, so it runs on the
        // caller's dispatcher, not on IO.
        return withContext(Dispatchers.IO) {
            stopLiveSession()
            val playlists = mutableListOf<RekordboxTagDto>()
            val sql = """
            SELECT ID, Name as PlaylistName, ParentID, Seq
            FROM djmdPlaylist
            WHERE Attribute = 0 AND rb_local_deleted = 0
        """
                .trimIndent()

            try {
                connection?.createStatement().use { stmt ->
                    stmt?.executeQuery(sql).use { rs ->
                        while (rs != null && rs.next()) {
                            playlists.add(
                                RekordboxRows.readTagDto(rs, "PlaylistName"),
                            )
                        }
                    }
                }
                playlists
            } catch (ex: SQLException) {
                throw Exception("Failed to fetch playlists: ${ex.message}", ex)
            }
        }.map { dto ->
            RekordboxRows.toRekordboxTagWithParent(dto, "playlist")
        }
    }

    override suspend fun loadPlaylistTrackIds(playlistId: String): List<String> {
        return withContext(Dispatchers.IO) {
            stopLiveSession()
            val trackIds = mutableListOf<String>()
            // Rows deleted in either table are excluded, and entries whose ContentID has no
            // djmdContent row are dropped by the join; results follow playlist TrackNo order.
            val sql = """
            SELECT c.ID as TrackID
            FROM djmdSongPlaylist pt
            JOIN djmdContent c ON pt.ContentID = c.ID
            WHERE pt.PlaylistID = ?
              AND pt.rb_local_deleted = 0
              AND c.rb_local_deleted = 0
            ORDER BY pt.TrackNo
        """
                .trimIndent()

            try {
                // playlistId is bound as a parameter rather than spliced into the SQL text.
                connection?.prepareStatement(sql).use { stmt ->
                    stmt?.setString(1, playlistId)
                    stmt?.executeQuery().use { rs ->
                        while (rs != null && rs.next()) {
                            trackIds.add(rs.getString("TrackID"))
                        }
                    }
                }
                trackIds
            } catch (ex: SQLException) {
                throw Exception("Failed to fetch playlist tracks for ID $playlistId: ${ex.message}", ex)
            }
        }
    }

}
