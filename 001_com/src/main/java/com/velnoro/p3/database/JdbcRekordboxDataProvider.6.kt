package com.velnoro.p3.database

import com.velnoro.app.data.file.FileTimestamps
import com.velnoro.platform.rekordbox.RekordboxPathUtils
import com.velnoro.platform.rekordbox.RekordboxTag
import com.velnoro.platform.rekordbox.RekordboxTrack
import com.velnoro.p3.platform.rekordbox.connection.RekordboxDataProvider
import com.velnoro.platform.rekordbox.live.RekordboxLiveWriter
import java.sql.SQLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Rekordbox queries that load tracks by ID, tag track IDs, library track IDs and MyTags
// from the database.
class JdbcRekordboxDataProvider(
    private val liveWriter: RekordboxLiveWriter,
    private val readFileMetadata: (String) -> Map<String, Any?>,
    private val readFileTimestamps: (String) -> FileTimestamps,
    private val readTrackFileInfo: (String) -> TrackFileInfo
) : RekordboxDataProvider {

    override suspend fun loadTracksByIds(ids: Set<String>): List<RekordboxTrack> {
        // Returning early also avoids building "IN ()", which is not valid SQL.
        if (ids.isEmpty()) return emptyList()

        val trackDtos = withContext(Dispatchers.IO) {
            stopLiveSession()

            val results = mutableListOf<RekordboxTrackDto>()

            // Build the IN clause with placeholders
            val placeholders = ids.joinToString(",") { "?" }

            // Soft-deleted rows are left out, so the result can be shorter than ids, and rows come
            // back in database order, not the order of ids.
            val sql = """
                SELECT
                    c.ID, c.Title, c.BPM, c.Rating, c.Length, c.Commnt, c.FolderPath, c.ImagePath, c.created_at,
                    c.ColorID,
                    a.Name as ArtistName, al.Name as AlbumName, g.Name as GenreName,
                    l.Name as LabelName, k.ScaleName as ScaleName
                FROM djmdContent c
                LEFT JOIN djmdArtist a ON c.ArtistID = a.ID
                LEFT JOIN djmdAlbum al ON c.AlbumID = al.ID
                LEFT JOIN djmdGenre g ON c.GenreID = g.ID
                LEFT JOIN djmdLabel l ON c.LabelID = l.ID
                LEFT JOIN djmdKey k ON c.KeyID = k.ID
                WHERE c.ID IN ($placeholders)
                  AND c.rb_local_deleted = 0
            """.trimIndent()

            try {
                val connection = databaseConnection
                // If there is no connection, nothing is queried and an empty list comes back
                // instead of an error.
                connection?.prepareStatement(sql)?.use { statement ->
                    ids.forEachIndexed { index, id ->
                        statement.setString(index + 1, id)
                    }
                    val resultSet = statement.executeQuery()
                    resultSet.use { rs ->
                        while (rs.next()) {
                            results.add(RekordboxRows.readTrackDto(rs))
                        }
                    }
                }
            } catch (e: SQLException) {
                // The SQLException is wrapped, keeping it as the cause, so callers only see a
                // plain Exception.
                throw Exception("Failed to fetch tracks by IDs: ${e.message}", e)
            }

            results
        }

        return trackDtos.map { it.toRekordboxTrack() }
    }

    override suspend fun loadTagTrackIds(tagId: String): List<String> = withContext(Dispatchers.IO) {
        stopLiveSession()

        val trackIds = mutableListOf<String>()
        // The join drops tag links whose track is soft-deleted, even when the link itself is still
        // live. Results keep the tag's TrackNo order.
        val sql = """
                SELECT smt.ContentID as TrackID
                FROM djmdSongMyTag smt
                JOIN djmdContent c ON smt.ContentID = c.ID
                WHERE smt.MyTagID = ?
                  AND smt.rb_local_deleted = 0
                  AND c.rb_local_deleted = 0
                ORDER BY smt.TrackNo
            """.trimIndent()

        try {
            val connection = databaseConnection
            connection?.prepareStatement(sql)?.use { statement ->
                statement.setString(1, tagId)
                val resultSet = statement.executeQuery()
                resultSet.use { rs ->
                    while (rs.next()) {
                        trackIds.add(rs.getString("TrackID"))
                    }
                }
            }
        } catch (e: SQLException) {
            throw Exception("Failed to fetch tag track IDs for ID $tagId: ${e.message}", e)
        }

        trackIds
    }

    /**
     * Returns a set, so each track ID appears once. Without a connection the set is empty.
     */
    override suspend fun loadLibraryTrackIds(): Set<String> = withContext(Dispatchers.IO) {
        stopLiveSession()

        val trackIds = mutableSetOf<String>()
        val sql = """
                SELECT ID, FolderPath FROM djmdContent
                WHERE FolderPath IS NOT NULL
                  AND rb_local_deleted = 0
            """.trimIndent()

        try {
            val connection = databaseConnection
            connection?.createStatement()?.use { statement ->
                val resultSet = statement.executeQuery(sql)
                resultSet.use { rs ->
                    while (rs.next()) {
                        // The SQL already filters out NULL paths, but the value is checked again
                        // because JDBC getString returns a nullable String.
                        val folderPath = rs.getString("FolderPath")
                        // Only include local file paths
                        if (folderPath != null && RekordboxPathUtils.isLocalFilePath(folderPath)) {
                            trackIds.add(rs.getString("ID"))
                        }
                    }
                }
            }
        } catch (e: SQLException) {
            throw Exception("Failed to fetch file content IDs: ${e.message}", e)
        }

        trackIds
    }

    override suspend fun loadMyTags(): List<RekordboxTag> {
        val tags = withContext(Dispatchers.IO) {
            stopLiveSession()

            val tagDtos = mutableListOf<RekordboxTagDto>()
            // With SQL comparison rules, a NULL ParentID makes "ParentID != 'root'" unknown, so
            // those rows are dropped along with the 'root' children.
            val sql = """
                SELECT DISTINCT ID, Name as TagName, ParentID
                FROM djmdMyTag
                WHERE Name IS NOT NULL AND ParentID != 'root' AND rb_local_deleted = 0
            """.trimIndent()

            try {
                val connection = databaseConnection
                connection?.createStatement()?.use { statement ->
                    val resultSet = statement.executeQuery(sql)
                    resultSet.use { rs ->
                        while (rs.next()) {
                            val id = rs.getString("ID")
                            val tagName = rs.getString("TagName")
                            val parentId = rs.getString("ParentID")
                            // Each tag's category comes from its ParentID.
                            val categoryName = RekordboxRows.getCategoryTagName(parentId)
                            tagDtos.add(
                                RekordboxTagDto(
                                    id = id,
                                    tagName = tagName,
                                    categoryName = categoryName
                                )
                            )
                        }
                    }
                }
            } catch (e: SQLException) {
                throw Exception("Failed to fetch MyTags: ${e.message}", e)
            }

            tagDtos
        }

        return tags.map { it.toRekordboxTagWithParent("Tag") }
    }
}
