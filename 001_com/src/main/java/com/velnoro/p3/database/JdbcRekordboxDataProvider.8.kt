package com.velnoro.p3.database

import com.velnoro.app.data.file.FileTimestamps
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.platform.rekordbox.connection.RekordboxDataProvider
import com.velnoro.platform.rekordbox.live.RekordboxLiveWriter
import java.nio.file.Path
import java.sql.Connection
import java.sql.SQLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Provides a concrete implementation of [RekordboxDataProvider] that uses a JDBC [Connection] to
 * access the Rekordbox database directly.
 */
class JdbcRekordboxDataProvider(
    private var connection: Connection?,
    private val settings: Logger2,
    private val liveClient: RekordboxLiveWriter,
    private val fileLoader: (String) -> FileTimestamps,
    private val tagReader: (String) -> Map<String, Any?>,
    private val trackReader: (String) -> RekordboxAudioFileInfo,
    private val fileWriter: (Path, String, ByteArray) -> String,
) : RekordboxDataProvider {

    private suspend fun removeTrackFromPlaylist(
        contentId: String,
        playlistId: String,
        occurrence: Int,
    ): Boolean = withContext(Dispatchers.IO) {
        stopLiveSession()
        val conn = connection!!
        val matchingRows = queryRows(
            conn,
            "SELECT * FROM djmdSongPlaylist WHERE ContentID = ? AND PlaylistID = ? AND rb_local_deleted = 0 ORDER BY TrackNo",
            arrayOf(contentId, playlistId),
        )
        // The occurrence index counts matching rows in TrackNo order. An index past the end falls
        // back to the last row, so occurrence 5 with two matches removes the second. No match
        // returns false and deletes nothing.
        val row = matchingRows.getOrNull(occurrence) ?: matchingRows.lastOrNull() ?: return@withContext false

        val liveSession = getLiveSession()
        if (liveSession != null) {
            // With a live session, the delete goes only through that session and the connection is
            // not touched.
            liveSession.submitLiveRows(
                listOf(
                    deleteLiveRequest("djmdSongPlaylist", row),
                ),
            )
            return@withContext true
        }

        // Auto-commit is turned off for the delete and restored in finally, so the caller's mode
        // survives success and failure.
        val previousAutoCommit = connection?.autoCommit ?: true
        return@withContext try {
            connection?.autoCommit = false
            connection?.prepareStatement(
                "DELETE FROM djmdSongPlaylist WHERE ID = ?",
            ).use { statement ->
                statement?.setString(1, row["ID"].toString())
                val count = statement?.executeUpdate() ?: 0
                connection?.commit()
                count > 0
            }
        } catch (exception: SQLException) {
            // The failed delete is rolled back and rethrown wrapped in a plain Exception, unlike
            // reorder, which returns false.
            connection?.rollback()
            throw Exception("Failed to remove playlist row: ${exception.message}", exception)
        } finally {
            connection?.autoCommit = previousAutoCommit
        }
    }

    private suspend fun reorderPlaylistTracks(
        playlistId: String,
        newOrder: List<String>,
    ): Boolean = withContext(Dispatchers.IO) {
        stopLiveSession()
        val liveSession = getLiveSession()
        val previousAutoCommit = connection?.autoCommit ?: true
        return@withContext try {
            if (liveSession == null) {
                connection?.autoCommit = false
            }

            val existingRows = mutableListOf<Pair<String, String>>()
            connection?.prepareStatement(
                """
                SELECT ID, ContentID FROM djmdSongPlaylist
                WHERE PlaylistID = ? AND rb_local_deleted = 0
                ORDER BY TrackNo
                """.trimIndent(),
            )?.use { statement ->
                statement.setString(1, playlistId)
                statement.executeQuery().use { resultSet ->
                    while (resultSet.next()) {
                        existingRows += resultSet.getString("ID") to resultSet.getString("ContentID")
                    }
                }
            }

            // Row IDs are grouped by ContentID so each repeat of a content ID in newOrder claims
            // the next unused row. For rows A(c1), B(c2), C(c1) and newOrder [c1, c1, c2], the
            // order becomes A, C, B. Unknown or surplus content IDs are skipped.
            val availableRows = existingRows.groupBy({ it.second }, { it.first })
                .mapValues { it.value.toMutableList() }
            val orderedIds = mutableListOf<String>()
            for (contentId in newOrder) {
                val rowId = availableRows[contentId]?.removeFirstOrNull() ?: continue
                orderedIds += rowId
            }
            // Rows not named in the new order keep their current relative order at the end.
            for ((rowId, _) in existingRows) {
                if (rowId !in orderedIds) {
                    orderedIds += rowId
                }
            }

            // TrackNo is renumbered from 1 with no gaps, in the final order.
            val updates = orderedIds.mapIndexed { index, rowId -> rowId to index + 1 }
            val now = RekordboxRows.getCurrentTimestamp()
            if (liveSession != null) {
                liveSession.submitLiveRows(
                    updates.map { (rowId, trackNo) ->
                        buildUpdateRow(
                            "djmdSongPlaylist",
                            rowId,
                            mapOf("TrackNo" to trackNo),
                        )
                    },
                )
            } else {
                // Every updated row gets the same usn and the same timestamp.
                val usn = playlistExists(connection!!, "djmdSongPlaylist")
                connection?.prepareStatement(
                    """
                    UPDATE djmdSongPlaylist
                    SET TrackNo = ?, updated_at = ?, rb_local_usn = ?
                    WHERE ID = ?
                    """.trimIndent(),
                )?.use { statement ->
                    for ((rowId, trackNo) in updates) {
                        statement.setInt(1, trackNo)
                        statement.setString(2, now)
                        statement.setInt(3, usn)
                        statement.setString(4, rowId)
                        statement.addBatch()
                    }
                    // All updates run as one batch, committed together below.
                    statement.executeBatch()
                }
                connection?.commit()
            }
            true
        } catch (exception: SQLException) {
            // Auto-commit was only changed without a live session, so rollback and restore apply
            // only then.
            if (liveSession == null) {
                connection?.rollback()
            }
            settings.errorWithThrowable(
                "JdbcRekordboxDataProvider",
                exception,
            ) {
                "Failed to reorder playlist $playlistId: ${exception.message}"
            }
            false
        } finally {
            if (liveSession == null) {
                connection?.autoCommit = previousAutoCommit
            }
        }
    }

}
