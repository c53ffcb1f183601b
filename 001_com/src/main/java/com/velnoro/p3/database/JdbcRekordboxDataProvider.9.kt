package com.velnoro.p3.database

import com.velnoro.app.data.file.FileTimestamps
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.platform.rekordbox.connection.RekordboxDataProvider
import com.velnoro.platform.rekordbox.live.RekordboxLiveUploader
import com.velnoro.platform.rekordbox.live.RekordboxLiveWriter
import java.nio.file.Path
import java.sql.Connection
import java.sql.SQLException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// JDBC-backed Rekordbox data provider.
class JdbcRekordboxDataProvider(
    dbPath: String?,
    liveClient: RekordboxLiveWriter,
    settings: Logger2,
    requestFactory: (String) -> Map<String, Any?>,
    fileLoader: (String) -> FileTimestamps,
    trackReader: (String) -> RekordboxAudioFileInfo,
    fileWriter: (Path, String, ByteArray) -> String,
) : RekordboxDataProvider {
    private var connection: Connection? = null
    private var liveSession: RekordboxLiveUploader? = null
    private var cachedToken: String? = null

    private val servicesLock = Any()
    private val liveClient = liveClient
    private val settings = settings
    private val requestFactory = requestFactory

    private val fileLoader = fileLoader
    private val trackReader = trackReader
    private val fileWriter = fileWriter

    private suspend fun createTag2(tagName: String): String? {
        val connection = connection ?: return null
        // An existing tag with the same name is reused, so repeated calls add no duplicate row.
        findTagIdByName(connection, tagName)?.let { existingId ->
            val logger = settings
            val message = { tagExistsMessage(tagName, existingId) }
            return existingId
        }

        val tagId = generateUniqueId(connection)
        // One timestamp feeds both created_at and updated_at, so a new row has equal values.
        val now = RekordboxRows.getCurrentTimestamp()
        val parameters =
            linkedMapOf<String, Any?>(
                "ID" to tagId,
                "Seq" to nextMyTagSeq(connection),
                "Name" to tagName,
                "Attribute" to 0,
                "ParentID" to "1",
                "UUID" to UUID.randomUUID().toString(),
                "created_at" to now,
                "updated_at" to now,
            )
        insertRow("djmdMyTag", parameters, "Failed to create tag")
        return tagId
    }

    private suspend fun isTagInUse(tagId: String): Boolean = deleteRecord("djmdMyTag", "djmdSongMyTag", "MyTagID", tagId, "tag")

    private suspend fun isPlaylistInUse(playlistId: String): Boolean =
        deleteRecord("djmdPlaylist", "djmdSongPlaylist", "PlaylistID", playlistId, "playlist")

    private suspend fun createPlaylist2(playlistName: String): String? {
        val connection = connection ?: return null
        // An existing playlist with the same name is reused instead of inserting a second one.
        findPlaylistIdByName(connection, playlistName)?.let { existingId ->
            val logger = settings
            val message = { playlistExistsMessage(playlistName, existingId) }
            return existingId
        }

        val playlistId = newPlaylistId(connection)
        val now = RekordboxRows.getCurrentTimestamp()
        val parameters =
            linkedMapOf<String, Any?>(
                "ID" to playlistId,
                "Seq" to nextPlaylistSeq(connection),
                "Name" to playlistName,
                "Attribute" to 0,
                "ParentID" to "root",
                "UUID" to UUID.randomUUID().toString(),
                "created_at" to now,
                "updated_at" to now,
                "ImagePath" to null,
                "SmartList" to null,
                "rb_local_usn" to getMaxUsn(connection, "djmdPlaylist"),
            )
        insertRow("djmdPlaylist", parameters, "Failed to create playlist")
        return playlistId
    }

    private suspend fun removeSongFromPlaylist(
        playlistId: String,
        songId: String,
    ): Boolean = renameRecord("djmdPlaylist", playlistId, songId, "playlist")

    private suspend fun removeSongFromTag(
        tagId: String,
        songId: String,
    ): Boolean = renameRecord("djmdMyTag", tagId, songId, "tag")

    override suspend fun isLibraryOpen(): Boolean =
        withContext(Dispatchers.IO) {
            try {
                val connection = connection
                connection?.close()
                // The qualifier is needed because the local val above shadows the property.
                this@JdbcRekordboxDataProvider.connection = null
                // Session and token are dropped with the connection, so any later call must
                // reconnect first.
                liveSession = null
                cachedToken = null
                val message = { "Database connection closed." }
                true
            } catch (e: SQLException) {
                settings.errorWithThrowable(TAG, "Failed to close database: ${e.message}", e)
                false
            }
        }

    private fun ensureConnected() {
        // Throws IllegalStateException both when never connected and when the connection was
        // closed.
        check(connection?.isClosed == false) {
            "Database not connected or connection closed. Call connect() first."
        }
    }

    private suspend fun removeTrackLink(
        tableName: String,
        trackColumn: String,
        trackId: String,
        targetColumn: String,
        targetId: String,
    ): Boolean =
        withContext(Dispatchers.IO) {
            ensureConnected()

            // With a live session, matching rows are deleted through the live uploader instead of SQL.
            if (liveSession != null) {
                // ensureConnected above has already thrown if connection is null or closed, so the
                // assertion here cannot fail.
                val currentConnection = connection!!
                val items =
                    queryRows(
                        currentConnection,
                        "SELECT * FROM $tableName WHERE $trackColumn = ? AND $targetColumn = ? AND rb_local_deleted = 0",
                        trackId,
                        targetId,
                    ).map { deleteLiveRequest(tableName, it) }
                liveSession!!.submitItems(items)
                // True only when at least one live row matched; links with rb_local_deleted other
                // than 0 are excluded, so soft-deleted links give false.
                return@withContext items.isNotEmpty()
            }

            val sql = "DELETE FROM $tableName WHERE $trackColumn = ? AND $targetColumn = ?"
            val currentConnection = connection
            // The caller's autocommit mode is captured so the finally block can restore it; with
            // no connection it falls back to true.
            val originalAutoCommit = currentConnection?.autoCommit ?: true

            try {
                currentConnection?.autoCommit = false
                val rowsDeleted =
                    currentConnection?.prepareStatement(sql)?.use { statement ->
                        statement.setString(1, trackId)
                        statement.setString(2, targetId)
                        statement.executeUpdate().also {
                            // Commit runs inside use and only after executeUpdate returns, so a
                            // failed delete never reaches it.
                            currentConnection.commit()
                        }
                    } ?: 0

                rowsDeleted > 0
            } catch (e: SQLException) {
                // The delete is undone and the error rethrown as a plain Exception, so callers see
                // Exception rather than SQLException.
                currentConnection?.rollback()
                throw Exception("Failed to remove track association: ${e.message}", e)
            } finally {
                // Runs on success and failure alike, so the shared connection never stays in
                // manual-commit mode.
                currentConnection?.autoCommit = originalAutoCommit
            }
        }

    companion object {
        private const val TAG = "JdbcRekordboxDataProvider"
    }
}
