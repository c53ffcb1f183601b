package com.velnoro.p3.database

import com.velnoro.app.data.file.FileTimestamps
import com.velnoro.platform.rekordbox.RekordboxColor
import com.velnoro.platform.rekordbox.RekordboxTrack
import com.velnoro.p3.platform.rekordbox.connection.RekordboxDataProvider
import com.velnoro.platform.rekordbox.live.RekordboxLiveWriter
import java.sql.SQLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// JDBC Rekordbox provider: reads the library database on the IO dispatcher and maps the rows
// to domain objects. Without an open connection the loaders return empty lists.
class JdbcRekordboxDataProvider(
    private val databasePath: String? = null,
    private val liveClient: RekordboxLiveWriter = PioneerLiveClient(),
    private val fileLoader: (String) -> FileTimestamps = { path -> FileOperations.getFileTimestamps(path) },
    private val trackReader: (String) -> RekordboxAudioFileInfo = { path -> RekordboxTrackReader.read(path) }
) : RekordboxDataProvider {

    override suspend fun loadTracks(limit: Int): List<RekordboxTrack> {
        val tracks = withContext(Dispatchers.IO) {
            stopLiveSession()
            val conn = connection

            try {
                // The LIMIT placeholder is added only for a positive limit, so zero or a negative
                // value returns every non-deleted row. Its index 1 must match setInt below.
                val query = """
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
                WHERE c.rb_local_deleted = 0
                ${if (limit > 0) "LIMIT ?" else ""}
            """.trimIndent()

                // With no connection, the statement is null, `use` still runs, and the loop never
                // starts, so an empty list comes back.
                conn?.prepareStatement(query).use { statement ->
                    if (limit > 0) statement?.setInt(1, limit)

                    // Every row is copied into DTOs before the ResultSet and statement are closed,
                    // since neither can be read after `use` ends.
                    val results = mutableListOf<RekordboxTrackDto>()
                    statement?.executeQuery().use { rs ->
                        while (rs != null && rs.next()) {
                            results.add(readTrackDto(rs))
                        }
                    }
                    results
                }
            } catch (e: SQLException) {
                // Only SQLException is wrapped here, keeping the cause. Other exceptions pass
                // through unchanged.
                throw Exception("Failed to fetch tracks: ${e.message}", e)
            }
        }
        // The rows are converted to tracks after leaving the IO context
        return tracks.map { it.toRekordboxTrack() }
    }

    override suspend fun loadColors(): List<RekordboxColor> = withContext(Dispatchers.IO) {
        stopLiveSession()
        val conn = connection
        try {
            // Rekordbox stores color definitions in djmdColor
            // The name is read from Commnt; a missing one falls back to "Color <id>".
            val query = """
                SELECT ID, Commnt as Name
                FROM djmdColor
                WHERE ID IS NOT NULL
            """.trimIndent()

            val colors = mutableListOf<RekordboxColor>()
            // A missing connection yields an empty color list rather than an error.
            conn?.createStatement().use { stmt ->
                stmt?.executeQuery(query).use { rs ->
                    while (rs != null && rs.next()) {
                        // The WHERE clause excludes NULL IDs, so getInt never returns its NULL
                        // default of 0 here.
                        val id = rs.getInt("ID")
                        val name = rs.getString("Name") ?: "Color $id"
                        colors.add(RekordboxColor(id, name))
                    }
                }
            }
            colors
        } catch (e: SQLException) {
            throw Exception("Failed to fetch colors: ${e.message}", e)
        }
    }

}
