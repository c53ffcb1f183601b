package com.velnoro.p3.database

import com.velnoro.app.data.file.FileTimestamps
import com.velnoro.p3.platform.rekordbox.connection.RekordboxDataProvider
import com.velnoro.platform.rekordbox.live.RekordboxLiveItem
import com.velnoro.platform.rekordbox.live.RekordboxLiveUploader
import com.velnoro.platform.rekordbox.live.RekordboxLiveWriter
import java.io.File
import java.nio.file.Path
import java.sql.Connection
import java.sql.SQLException
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Writes go to the live uploader when a live session is set, otherwise straight to the database in
 * a short JDBC transaction; file, row and track helpers can be swapped through the constructor.
 */
class JdbcRekordboxDataProvider(
    private val liveClient: RekordboxLiveWriter,
    private val rowFactory: (String) -> Map<String, Any> = { RekordboxRows.createDefaultRow(it) },
    private val fileLoader: (String) -> FileTimestamps = { file ->
        FileTimestamps.fromFile(File(file))
    },
    private val trackReader: (String) -> RekordboxAudioFileInfo = { filePath ->
        RekordboxAudioFileReader.read(File(filePath))
    },
    private val fileWriter: (Path, String, ByteArray) -> String = { root, relativePath, bytes ->
        LocalRekordboxExportFileStore.write(
            exportRoot = root,
            relativePath = relativePath,
            bytes = bytes,
        )
    },
) : RekordboxDataProvider {
    private var connection: Connection? = null
    private var liveSession: RekordboxLiveUploader? = null

    private suspend fun deleteRecord(
        table: String,
        linkTable: String,
        linkColumn: String,
        id: String,
        label: String,
    ): Boolean = withContext(Dispatchers.IO) {
        // The live branch below runs only if liveSession is still set after this call.
        stopLiveSession()
        liveSession?.let {
            val conn = connection!!
            // A missing row returns false and submits nothing.
            val row = selectRowById(conn, table, id) ?: return@withContext false
            val linkRows = queryRows(
                conn,
                "SELECT * FROM $linkTable WHERE $linkColumn = ? AND rb_local_deleted = 0",
                arrayOf(id),
            )
            // Link rows are listed before the row itself, so they are submitted first in the same
            // batch.
            val items = linkRows.map { deleteLiveRequest(linkTable, it) } +
                deleteLiveRequest(table, row)
            it.submitItems(items)
            true
        } ?: run {
            val sql = "DELETE FROM $table WHERE ID = ?"
            // With no connection this falls back to true, and the update below yields 0 rows, so
            // the result is false.
            val originalAutoCommit = connection?.autoCommit ?: true
            try {
                connection?.autoCommit = false
                val rowsAffected = connection?.prepareStatement(sql)?.use { stmt ->
                    stmt.setString(1, id)
                    val affected = stmt.executeUpdate()
                    connection?.commit()
                    affected
                } ?: 0
                rowsAffected > 0
            } catch (e: SQLException) {
                // Rolls back before rethrowing, so a failed delete leaves no partial change.
                connection?.rollback()
                throw Exception("Failed to delete $label: ${e.message}", e)
            } finally {
                // Restored even after a failure, so callers keep their own commit mode.
                connection?.autoCommit = originalAutoCommit
            }
        }
    }

    private suspend fun renameRecord(
        table: String,
        id: String,
        name: String,
        label: String,
    ): Boolean = withContext(Dispatchers.IO) {
        stopLiveSession()
        // In live mode only Name is sent, and the result is true only if the row exists.
        liveSession?.let { insertRowsBatch(it, table, listOf(id), mapOf("Name" to name)) > 0 } ?: run {
            val sql = "UPDATE $table SET Name = ? WHERE ID = ?"
            val originalAutoCommit = connection?.autoCommit ?: true
            try {
                connection?.autoCommit = false
                val rowsAffected = connection?.prepareStatement(sql)?.use { stmt ->
                    stmt.setString(1, name)
                    stmt.setString(2, id)
                    val affected = stmt.executeUpdate()
                    connection?.commit()
                    affected
                } ?: 0
                rowsAffected > 0
            } catch (e: SQLException) {
                connection?.rollback()
                throw Exception("Failed to rename $label: ${e.message}", e)
            } finally {
                connection?.autoCommit = originalAutoCommit
            }
        }
    }

    private suspend fun insertRow(table: String, row: Map<String, Any>, label: String) {
        // The connection is required even in live mode, because it is checked before the live
        // branch.
        val conn = connection
            ?: throw IllegalStateException("Database not connected or connection closed. Call connect() first.")
        liveSession?.let {
            it.submitItems(listOf(createLiveRequest(table, row)))
            return
        }
        val originalAutoCommit = conn.autoCommit
        try {
            conn.autoCommit = false
            insertRow(conn, table, row)
            conn.commit()
        } catch (e: SQLException) {
            conn.rollback()
            throw Exception("$label: ${e.message}", e)
        } finally {
            conn.autoCommit = originalAutoCommit
        }
    }

    private suspend fun insertRowsBatch(
        liveSession: RekordboxLiveUploader,
        table: String,
        trackIds: List<String>,
        updateValues: Map<String, Any>,
    ): Int {
        // Counts only ids whose row exists; missing ids are skipped, and an empty list is still
        // submitted.
        var processed = 0
        val items = trackIds.mapNotNull { trackId ->
            if (!rowExists(connection!!, table, trackId)) return@mapNotNull null
            processed++
            buildUpdateRow(table, trackId, updateValues)
        }
        liveSession.submitItems(items)
        return processed
    }

    private fun buildUpdateRow(
        table: String,
        trackId: String,
        updateValues: Map<String, Any>,
    ): RekordboxLiveItem = createLiveRequest(table, LinkedHashMap<String, Any>().apply {
        put("ID", trackId)
        putAll(updateValues)
        put("updated_at", RekordboxRows.getCurrentTimestamp())
    })

    // Matches rows whatever their rb_local_deleted value.
    private fun rowExists(connection: Connection, table: String, id: String): Boolean =
        connection.prepareStatement("SELECT 1 FROM $table WHERE ID = ? LIMIT 1").use { stmt ->
            stmt.setString(1, id)
            stmt.executeQuery().use { rs -> rs.next() }
        }

    private fun hasRowWithKeys(
        table: String,
        keyColumnA: String,
        keyValueA: String,
        keyColumnB: String,
        keyValueB: String,
    ): Boolean {
        // Table and column names are spliced into the SQL text, so they must be fixed identifiers;
        // only the values are bound.
        val sql = "SELECT 1 FROM $table WHERE $keyColumnA = ? AND $keyColumnB = ? AND rb_local_deleted = 0 LIMIT 1"
        return connection?.prepareStatement(sql)?.use { stmt ->
            stmt.setString(1, keyValueA)
            stmt.setString(2, keyValueB)
            stmt.executeQuery().use { rs -> rs.next() }
        } ?: false
    }

    private fun nextTrackNumber(table: String, keyColumn: String, keyValue: String): Int {
        // Locally deleted rows are ignored. For example, live TrackNo values 1, 2 and 5 give 6,
        // and none give 1.
        val sql = "SELECT COALESCE(MAX(TrackNo), 0) + 1 as nextTrackNo FROM $table WHERE $keyColumn = ? AND rb_local_deleted = 0"
        return connection?.prepareStatement(sql)?.use { stmt ->
            stmt.setString(1, keyValue)
            stmt.executeQuery().use { rs -> if (rs.next()) rs.getInt("nextTrackNo") else 1 }
        } ?: 1
    }

    private fun tagExists(connection: Connection, tagId: String): Boolean =
        connection.prepareStatement("SELECT 1 FROM djmdMyTag WHERE ID = ? LIMIT 1").use { stmt ->
            stmt.setString(1, tagId)
            stmt.executeQuery().next()
        }

    // Uniqueness is checked only against djmdMyTag, with one query per attempt until a free id is
    // found.
    private fun generateUniqueId(connection: Connection): String {
        while (true) {
            // Mask off the sign bit so the id is never negative
            val id = (Random.nextInt() and 0x7fffffff).toString()
            if (!tagExists(connection, id)) return id
        }
    }
}
