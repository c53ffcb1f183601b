package com.velnoro.p3.database

import com.velnoro.app.data.file.FileTimestamps
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.platform.rekordbox.connection.RekordboxDataProvider
import com.velnoro.platform.rekordbox.RekordboxPlaylistAssociation
import com.velnoro.platform.rekordbox.RekordboxTag
import com.velnoro.platform.rekordbox.live.RekordboxLiveWriter
import java.nio.file.Path
import java.sql.Connection
import java.sql.ResultSet
import java.sql.SQLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class JdbcRekordboxDataProvider(
    private val liveClient: RekordboxLiveWriter,
    private val settings: Logger2,
    private val rowsLoader: (String) -> Map<String, Any>,
    private val fileLoader: (String) -> FileTimestamps,
    private val trackReader: (String) -> TrackDto,
    private val fileWriter: (Path, String, ByteArray) -> String
) : RekordboxDataProvider {

    private var connection: Connection? = null

    // ---- Queries ----

    override suspend fun loadTagsByTrack(songIds: Set<String>?): Map<String, List<RekordboxTag>> = withContext(Dispatchers.IO) {
        stopLiveSession()
        val result = mutableMapOf<String, MutableList<RekordboxTag>>()
        try {
            val sql = """
                SELECT DISTINCT smt.ContentID, smt.MyTagID as ID, mt.NAME as TagName
                FROM djmdSongMyTag smt
                JOIN djmdMyTag mt ON smt.MyTagID = mt.ID
                WHERE mt.NAME IS NOT NULL
                  AND smt.rb_local_deleted = 0 AND mt.rb_local_deleted = 0
            """.trimIndent()
            queryForEach(sql, "smt.MyTagID", orderColumn = null, songIds = songIds) { rs ->
                val contentId = rs.getString("ContentID")
                val tag = RekordboxRows.readTagDto(rs, "TagName").toRekordboxTagWithParent("Tag")
                result.getOrPut(contentId) { mutableListOf() }.add(tag)
            }
        } catch (e: SQLException) {
            // The SQL error message is kept in the text and the exception is attached as the
            // cause.
            throw Exception("Failed to fetch MyTag memberships: ${e.message}", e)
        }
        result
    }

    override suspend fun loadSubItemsByTrack(songIds: Set<String>?): Map<String, List<RekordboxPlaylistAssociation>> = withContext(Dispatchers.IO) {
        stopLiveSession()
        val result = mutableMapOf<String, MutableList<RekordboxPlaylistAssociation>>()
        try {
            val sql = """
                SELECT spl.ContentID, pl.ID, pl.Name as PlaylistName, pl.ParentID, pl.Seq, spl.TrackNo, spl.created_at
                FROM djmdSongPlaylist spl
                JOIN djmdPlaylist pl ON spl.PlaylistID = pl.ID
                WHERE pl.Name IS NOT NULL
                  AND spl.rb_local_deleted = 0 AND pl.rb_local_deleted = 0
            """.trimIndent()
            queryForEach(sql, "spl.PlaylistID", orderColumn = "spl.TrackNo", songIds = songIds) { rs ->
                val contentId = rs.getString("ContentID")
                val tag = RekordboxRows.readTagDto(rs, "PlaylistName").toRekordboxTagWithParent("playlist")
                result.getOrPut(contentId) { mutableListOf() }.add(
                    RekordboxPlaylistAssociation(
                        playlist = tag,
                        trackNumber = rs.getInt("TrackNo"),
                        createdAt = rs.getString("created_at")
                    )
                )
            }
        } catch (e: SQLException) {
            throw Exception("Failed to fetch playlist memberships: ${e.message}", e)
        }
        // With more than one chunk the rows are only ordered within each chunk, so sort again.
        if (songIds != null && songIds.size > 500) {
            for (list in result.values) {
                // sortWith is stable, so equal TrackNo values keep the order they arrived in.
                if (list.size > 1) list.sortWith(compareBy { it.trackNumber })
            }
        }
        result
    }

    // ---- Shared helpers ----

    private fun queryForEach(
        baseSql: String,
        whereKeyColumn: String,
        orderColumn: String?,
        songIds: Set<String>?,
        row: (ResultSet) -> Unit
    ) {
        // ORDER BY must come after the IN filter, and baseSql must end inside a WHERE clause so
        // the appended " AND" stays valid.
        val order = orderColumn?.let { " ORDER BY $it" } ?: ""
        // A null set reads every row unfiltered; an empty set runs no query at all and leaves the
        // result empty.
        if (songIds == null) {
            // With no open connection nothing runs, so callers get an empty result rather than an
            // error.
            connection?.createStatement()?.use { st ->
                st.executeQuery("$baseSql$order")?.use { rs -> while (rs.next()) row(rs) }
            }
        } else {
            // Each chunk of up to 500 ids runs its own statement, so 1200 ids give three queries
            // (500, 500, 200) and rows arrive ordered only within each chunk.
            for (chunk in songIds.chunked(500)) {
                val placeholders = chunk.joinToString(",") { placeholderFor(it) }
                connection?.prepareStatement("$baseSql AND $whereKeyColumn IN ($placeholders)$order")?.use { ps ->
                    chunk.forEachIndexed { i, v -> ps.setString(i + 1, v) }
                    ps.executeQuery()?.use { rs -> while (rs.next()) row(rs) }
                }
            }
        }
    }

    // ---- Tags ----

    private suspend fun addTrackToTag2(contentId: String, tagId: String): Boolean = withContext(Dispatchers.IO) {
        stopLiveSession()
        // An existing link counts as success and inserts nothing, so repeated calls add no
        // duplicate rows.
        if (hasRowWithKeys("djmdSongMyTag", "ContentID", contentId, "MyTagID", tagId)) {
            settings.info { "Track $contentId is already associated with tag $tagId." }
            return@withContext true
        }
        val now = RekordboxRows.getCurrentTimestamp()
        val data = linkedMapOf<String, Any>(
            "ID" to java.util.UUID.randomUUID().toString(),
            "ContentID" to contentId,
            "MyTagID" to tagId,
            "TrackNo" to nextTrackNumber("djmdSongMyTag", "MyTagID", tagId),
            "created_at" to now,
            "updated_at" to now
        )
        insertRow("djmdSongMyTag", data, "Failed to add track to tag")
        true
    }

    private suspend fun containsTrackTag(contentId: String, tagId: String): Boolean =
        removeTrackLink("djmdSongMyTag", "ContentID", contentId, "MyTagID", tagId)

    // ---- Playlists ----

    private suspend fun addTrackToPlaylist2(contentId: String, playlistId: String): Boolean = withContext(Dispatchers.IO) {
        stopLiveSession()
        if (hasRowWithKeys("djmdSongPlaylist", "ContentID", contentId, "PlaylistID", playlistId)) {
            settings.info { "Track $contentId is already associated with playlist $playlistId." }
            return@withContext true
        }
        val now = RekordboxRows.getCurrentTimestamp()
        val nextNo = nextTrackNumber("djmdSongPlaylist", "PlaylistID", playlistId)
        // Unlike queryForEach, this throws when no connection is open.
        val conn = connection!!
        val data = linkedMapOf<String, Any>(
            "ID" to java.util.UUID.randomUUID().toString(),
            "ContentID" to contentId,
            "PlaylistID" to playlistId,
            "TrackNo" to nextNo,
            "created_at" to now,
            "updated_at" to now,
            "rb_local_usn" to getMaxUsn(conn, "djmdSongPlaylist")
        )
        insertRow("djmdSongPlaylist", data, "Failed to add track to playlist")
        true
    }

    /**
     * A null trackNumber removes the link by its two keys; otherwise only the entry with that
     * track number is removed.
     */
    private suspend fun hasTrackInPlaylist(contentId: String, playlistId: String, trackNumber: Int?): Boolean {
        return if (trackNumber == null) {
            removeTrackLink("djmdSongPlaylist", "ContentID", contentId, "PlaylistID", playlistId)
        } else {
            removeTrack(contentId, playlistId, trackNumber)
        }
    }

}
