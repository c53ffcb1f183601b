package com.velnoro.p3.database

import com.velnoro.app.data.file.FileTimestamps
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.platform.rekordbox.connection.RekordboxDataProvider
import com.velnoro.platform.rekordbox.live.RekordboxLiveAction
import com.velnoro.platform.rekordbox.live.RekordboxLiveItem
import com.velnoro.platform.rekordbox.live.RekordboxLiveUploader
import com.velnoro.platform.rekordbox.live.RekordboxLiveWriteException
import com.velnoro.platform.rekordbox.live.RekordboxLiveWriter
import java.nio.file.Path
import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.SQLException
import java.sql.Types

class JdbcRekordboxDataProvider(
    private val settings: Logger2,
    private val liveWriter: RekordboxLiveWriter,
    private val tagReader: (String) -> Map<String, Any?> = ::readTagsViaJaudiotagger,
    private val fileLoader: (String) -> FileTimestamps = ::loadFileTimestamps,
    private val trackReader: (String) -> RekordboxAudioFileInfo = ::loadRekordboxAudioFileInfo,
    private val byteReader: (String) -> ByteArray = ::readFileBytes,
    private val fileWriter: (Path, String, ByteArray) -> String = { folder, name, bytes -> writeManagedImageBytes(folder, name, bytes) },
    private val textReader: (String) -> String = ::readFileText,
) : RekordboxDataProvider {
    private var connection: Connection? = null
    private var liveSession: RekordboxLiveUploader? = null
    private var cachedToken: String? = null

    // Column names and bound values both come from the same map, so the Nth placeholder always
    // receives the Nth key's value. Table and column names go into the SQL text as given; only the
    // values are bound.
    private fun insertRow(connection: Connection, tableName: String, row: Map<String, Any?>) {
        val columns = row.keys.toList()
        val placeholders = columns.joinToString(", ") { placeholderForKey(it) }
        val sql = "INSERT INTO $tableName (${columns.joinToString(", ")}) VALUES ($placeholders)"
        connection.prepareStatement(sql).use { statement ->
            row.values.forEachIndexed { index, value -> bindParameter(statement, index + 1, value) }
            statement.executeUpdate()
        }
    }

    // JDBC parameter indexes are 1-based. Null is bound with Types.NULL, and any type not listed
    // here falls back to setObject.
    private fun bindParameter(statement: PreparedStatement, index: Int, value: Any?) {
        when (value) {
            null -> statement.setNull(index, Types.NULL)
            is String -> statement.setString(index, value)
            is Int -> statement.setInt(index, value)
            is Long -> statement.setLong(index, value)
            is Float -> statement.setFloat(index, value)
            is Double -> statement.setDouble(index, value)
            else -> statement.setObject(index, value)
        }
    }

    // Returns null when no row has this ID. If several rows match, the first one the database
    // returns is used.
    private fun selectRowById(connection: Connection, tableName: String, id: String): Map<String, Any?>? {
        val sql = "SELECT * FROM $tableName WHERE ID = ?"
        return queryRows(connection, sql, id).firstOrNull()
    }

    private fun queryRows(
        connection: Connection,
        sql: String,
        vararg parameters: String,
    ): List<Map<String, Any?>> = connection.prepareStatement(sql).use { statement ->
        parameters.forEachIndexed { index, value -> statement.setString(index + 1, value) }
        // Each row keeps the result's column order. A column name that appears twice keeps only
        // the later value. An empty result gives an empty list, not null.
        statement.executeQuery().use { rs ->
            val metadata = rs.metaData
            buildList {
                while (rs.next()) {
                    val row = linkedMapOf<String, Any?>()
                    for (index in 1..metadata.columnCount) {
                        row[metadata.getColumnName(index)] = rs.getObject(index)
                    }
                    add(row)
                }
            }
        }
    }

    private fun createLiveRequest(tableName: String, row: Map<String, Any?>) = RekordboxLiveItem(
        action = RekordboxLiveAction.Create,
        tableName = tableName,
        row = row,
    )

    private fun deleteLiveRequest(tableName: String, row: Map<String, Any?>) = RekordboxLiveItem(
        action = RekordboxLiveAction.Delete,
        tableName = tableName,
        row = row,
    )

    // Rows with a nonzero rb_local_deleted are skipped. If several live playlists share the name,
    // LIMIT 1 picks whichever the database returns first. Returns null when none match.
    private fun findPlaylistIdByName(connection: Connection, name: String): String? =
        connection.prepareStatement("SELECT ID FROM djmdPlaylist WHERE Name = ? AND rb_local_deleted = 0 LIMIT 1").use { statement: PreparedStatement ->
            statement.setString(1, name)
            // The result set is not closed here; closing the statement through use closes it.
            statement.executeQuery().let { rs -> if (rs.next()) rs.getString("ID") else null }
        }

    // This follows the same rules as findPlaylistIdByName, applied to djmdMyTag.
    private fun findTagIdByName(connection: Connection, name: String): String? =
        connection.prepareStatement("SELECT ID FROM djmdMyTag WHERE Name = ? AND rb_local_deleted = 0 LIMIT 1").use { statement: PreparedStatement ->
            statement.setString(1, name)
            statement.executeQuery().let { rs -> if (rs.next()) rs.getString("ID") else null }
        }

    // Every column gets a plain positional "?" placeholder.
    private fun placeholderFor(column: String): String = "?"

    private fun placeholderForKey(column: String): String = "?"

    private data class LocalFileDefaults(
        val bitRate: Int?,
        val bitDepth: Int?,
        val fileType: Int?,
        val fileSize: Long?,
        val sampleRate: Int?,
        val releaseYear: Int?,
        val dateCreated: String,
        val contentLink: Int?,
        val extInfo: String?,
        val deliveryControl: String,
    )

    private companion object {
        /**
         * The ", partly applied" suffix is added only when the failure reports that part of the
         * write went through.
         */
        fun liveWriteFailureMessage(trackId: String, failure: RekordboxLiveWriteException): String =
            "Live write failed for $trackId (${failure.message}${if (failure.partlyApplied()) ", partly applied" else ""}); writing master.db directly instead"

        fun tagExistsMessage(name: String, id: String): String = "Tag with name '$name' already exists with ID: $id."
        fun playlistExistsMessage(name: String, id: String): String = "Playlist with name '$name' already exists with ID: $id."
        fun insertFailureMessage(label: String, name: String, exception: SQLException): String =
            "Failed to create $label row for name=$name: ${exception.message}"
    }
}
