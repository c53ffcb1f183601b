package com.velnoro.p3.database

import com.velnoro.app.data.file.FileTimestamps
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.platform.rekordbox.connection.RekordboxDataProvider
import com.velnoro.p3.platform.rekordbox.connection.RekordboxLibrarySummary
import com.velnoro.platform.rekordbox.RekordboxContentInsert
import com.velnoro.platform.rekordbox.RekordboxStreamingUri
import com.velnoro.platform.rekordbox.live.RekordboxLiveItem
import java.nio.file.Path
import java.sql.Connection
import java.sql.SQLException
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import kotlin.random.Random
import kotlin.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class JdbcRekordboxDataProvider(
    private val settings: Logger2,
    private val tagReader: (String) -> Map<String, Any>,
    private val fileLoader: (String) -> FileTimestamps,
    private val fileSizeReader: (String) -> Long,
    private val trackReader: (String) -> RekordboxAudioFileInfo?,
    private val fileWriter: (Path, String, ByteArray) -> String,
) : RekordboxDataProvider {

    private var connection: Connection? = null
    private var cachedUrl: String? = null
    private var cachedName: String? = null

    private fun nextMyTagSeq(connection: Connection): Int =
        connection.prepareStatement("SELECT MAX(Seq) FROM djmdMyTag").use { stmt ->
            val rs = stmt.executeQuery()
            // MAX over an empty table still returns one row, holding NULL; getInt reads that as 0,
            // so the first Seq is 1.
            if (rs.next()) rs.getInt(1) + 1 else 1
        }

    private fun playlistExists(connection: Connection, id: String): Boolean =
        connection.prepareStatement("SELECT 1 FROM djmdPlaylist WHERE ID = ? LIMIT 1").use { stmt ->
            stmt.setString(1, id)
            stmt.executeQuery().next()
        }

    private fun newPlaylistId(connection: Connection): String {
        var id: String
        do {
            // Masks off the sign bit so the ID is a non-negative Int as text, and draws again
            // until no row, deleted or not, already uses it.
            id = (Random.nextInt() and 0x7FFFFFFF).toString()
        } while (playlistExists(connection, id))
        return id
    }

    private fun nextPlaylistSeq(connection: Connection): Int =
        connection.prepareStatement("SELECT MAX(Seq) FROM djmdPlaylist").use { stmt ->
            val rs = stmt.executeQuery()
            if (rs.next()) rs.getInt(1) + 1 else 1
        }

    private fun getMaxUsn(conn: Connection, tableName: String): Int {
        return conn.prepareStatement("SELECT MAX(rb_local_usn) FROM $tableName").use { stmt ->
            val rs = stmt.executeQuery()
            // An empty table yields NULL, which reads as 0.
            if (rs.next()) rs.getInt(1) else 0
        }
    }

    private fun findContentIdByFolderPath(connection: Connection, folderPath: String): String? =
        connection.prepareStatement("SELECT ID FROM djmdContent WHERE FolderPath = ? AND rb_local_deleted = 0 LIMIT 1")
            .use { stmt ->
                stmt.setString(1, folderPath)
                val rs = stmt.executeQuery()
                if (rs.next()) {
                    rs.getString("ID")
                } else {
                    null
                }
            }

    private fun resolveDatabaseIds(connection: Connection): Pair<String?, String?> {
        // Only a non-null URL is cached, so a database with no id anywhere is queried again on
        // every call.
        if (cachedUrl != null) {
            return cachedUrl to cachedName
        }

        var masterDbId: String? = null
        var deviceId: String? = null
        connection.prepareStatement(
            "SELECT MasterDBID, DeviceID FROM djmdContent WHERE rb_local_deleted = 0 LIMIT 1",
        ).use { stmt ->
            val rs = stmt.executeQuery()
            if (rs.next()) {
                // Blank values count as missing so the fallbacks below still apply.
                masterDbId = rs.getString("MasterDBID")?.takeIf { it.isNotBlank() }
                deviceId = rs.getString("DeviceID")?.takeIf { it.isNotBlank() }
            }
        }

        // Each id falls back to the property table, then to the device table.
        val propertyIds = readPropertyIds(connection)
        val deviceIds = readDeviceIds(connection)
        // For example, a blank content MasterDBID with a property DBID set takes the property
        // value, even if the device table has one too.
        cachedUrl = masterDbId ?: propertyIds.first ?: deviceIds.first
        cachedName = deviceId ?: propertyIds.second ?: deviceIds.second
        return cachedUrl to cachedName
    }

    private fun readPropertyIds(connection: Connection): Pair<String?, String?> {
        connection.prepareStatement("SELECT DBID, DeviceID FROM djmdProperty LIMIT 1").use { stmt ->
            val rs = stmt.executeQuery()
            if (!rs.next()) {
                return null to null
            }
            val dbid = rs.getString("DBID")?.takeIf { it.isNotBlank() }
            val deviceId = rs.getString("DeviceID")?.takeIf { it.isNotBlank() }
            return dbid to deviceId
        }
    }

    private fun readDeviceIds(connection: Connection): Pair<String?, String?> {
        connection.prepareStatement("SELECT MasterDBID, ID FROM djmdDevice LIMIT 1").use { stmt ->
            val rs = stmt.executeQuery()
            if (!rs.next()) {
                return null to null
            }
            val masterDbId = rs.getString("MasterDBID")?.takeIf { it.isNotBlank() }
            val deviceId = rs.getString("ID")?.takeIf { it.isNotBlank() }
            return masterDbId to deviceId
        }
    }

    private fun contentExists(connection: Connection, id: String): Boolean =
        connection.prepareStatement("SELECT 1 FROM djmdContent WHERE ID = ? LIMIT 1").use { stmt ->
            stmt.setString(1, id)
            stmt.executeQuery().next()
        }

    private fun newContentId(connection: Connection): String {
        var id: String
        do {
            // Same draw as for playlists: a non-negative Int, redrawn while any djmdContent row,
            // deleted ones included, has that ID.
            id = (Random.nextInt() and 0x7FFFFFFF).toString()
        } while (contentExists(connection, id))
        return id
    }

    private fun createDefaultRecord(folderPath: String): LocalFileDefaults = LocalFileDefaults(
        bitrate = 0,
        bitDepth = 0,
        format = RekordboxStreamingUri.parse(folderPath)?.platform?.let { RekordboxStreamingUri.getPlatformCode(it) },
        fileSize = 0L,
        freeTrackInformation = 0,
        releaseYear = null,
        dateCreated = "",
        14,
        duration = null,
        kuvoDelPublicFlag = "on",
    )

    private fun toLocalFileDefaults(request: RekordboxContentInsert, dateAdded: String): LocalFileDefaults {
        val metadata = runCatching { tagReader(request.folderPath) }.getOrDefault(emptyMap())
        val timestamps = runCatching { fileLoader(request.folderPath) }.getOrDefault(FileTimestamps())
        // Prefers the creation time, then the last-modified time, and finally the dateAdded passed
        // in.
        val fileTime = timestamps.createdAt ?: timestamps.lastModifiedAt
        return LocalFileDefaults(
            bitrate = request.bitRate ?: 0,
            bitDepth = request.bitDepth ?: 0,
            format = request.fileType ?: extensionToFormatCode(request.folderPath),
            fileSize = request.fileSize ?: fileSizeReader(request.folderPath).takeIf { it > 0L },
            freeTrackInformation = request.sampleRate ?: 0,
            releaseYear = parseYear(metadata["date"] as? String),
            dateCreated = fileTime?.let { formatDate(it) } ?: dateAdded,
            14,
            duration = "null",
            kuvoDelPublicFlag = "on",
        )
    }

    /**
     * "Track.MP3" gives 1; a path with no dot, or an unlisted extension, gives null.
     */
    private fun extensionToFormatCode(path: String): Int? = when (path.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
        "mp3" -> 1
        "m4a" -> 4
        "flac" -> 5
        "wav" -> 11
        else -> null
    }

    /**
     * "2019-05-01" gives 2019, while "19" or "c.2019" give null.
     */
    private fun parseYear(value: String?): Int? = value?.trim()?.take(4)?.takeIf { it.length == 4 && it.all(Char::isDigit) }?.toIntOrNull()

    /**
     * Formats in UTC, so a file from late evening local time can show the next day.
     */
    private fun formatDate(instant: Instant): String =
        java.time.Instant.ofEpochMilli(instant.toEpochMilliseconds())
            .atZone(ZoneOffset.UTC)
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))

    private fun findOrInsertByName(
        conn: Connection,
        tableName: String,
        name: String,
        liveQueue: MutableList<RekordboxLiveItem>? = null,
    ): String? {
        // The key table names rows by ScaleName and also needs a Seq; every other table uses Name.
        val isKey = tableName == "djmdKey"
        val nameColumn = if (isKey) "ScaleName" else "Name"

        // 1. Search for existing
        conn.prepareStatement("SELECT ID FROM $tableName WHERE $nameColumn = ? AND rb_local_deleted = 0 LIMIT 1").use { stmt ->
            stmt.setString(1, name)
            val rs = stmt.executeQuery()
            // Deleted rows are skipped, so a name matching only a deleted row gets a new row.
            if (rs.next()) return rs.getString("ID")
        }

        // 2. Not found, create new
        val newId = newRowId(conn, tableName)
        val usn = RekordboxRows.getCurrentTimestamp()

        val rowData = linkedMapOf<String, Any?>(
            "ID" to newId,
            nameColumn to name,
        )

        if (isKey) {
            rowData["Seq"] = nextKeySeq(conn)
        }

        rowData += linkedMapOf<String, Any?>(
            "UUID" to UUID.randomUUID().toString(),
            "rb_local_usn" to getMaxUsn(conn, tableName),
            "created_at" to usn,
            "updated_at" to usn,
        )

        // With a queue the row is only queued, yet its ID is returned as if it already exists.
        if (liveQueue != null) {
            liveQueue.add(createLiveRequest(tableName, rowData))
            return newId
        }

        return try {
            insertRow(conn, tableName, rowData)
            newId
        } catch (e: SQLException) {
            settings.errorWithThrowable("JdbcRekordboxDataProvider", e) {
                insertFailureMessage(tableName, name, e)
            }
            null
        }
    }

    private fun nextKeySeq(connection: Connection): Int =
        connection.prepareStatement("SELECT MAX(Seq) FROM djmdKey").use { stmt ->
            val rs = stmt.executeQuery()
            (if (rs.next()) rs.getInt(1) else 0) + 1
        }

    private fun rowExists2(connection: Connection, tableName: String, id: String): Boolean =
        connection.prepareStatement("SELECT 1 FROM $tableName WHERE ID = ? LIMIT 1").use { stmt ->
            stmt.setString(1, id)
            stmt.executeQuery().next()
        }

    private fun newRowId(connection: Connection, tableName: String): String {
        var id: String
        do {
            // Redrawn while the given table has any row with that ID, including deleted ones.
            id = (Random.nextInt() and 0x7FFFFFFF).toString()
        } while (rowExists2(connection, tableName, id))
        return id
    }

    /**
     * Runs on the IO dispatcher; any failure is logged and reported as an all-zero summary.
     */
    override suspend fun summarize(rootFolderPath: String): RekordboxLibrarySummary? = withContext(Dispatchers.IO) {
        runCatching {
            val roots = resolveFilterRootPaths(rootFolderPath)
            if (roots.isEmpty()) {
                // Returns from withContext directly, so an empty root list never queries the
                // database.
                return@withContext RekordboxLibrarySummary(0, 0, 0, 0)
            }

            selectSummary(roots)
        }.getOrElse {
            settings.errorWithThrowable("JdbcRekordboxDataProvider", it) {
                "Failed to read Rekordbox library summary for rootFolderPath='$rootFolderPath'"
            }
            RekordboxLibrarySummary(0, 0, 0, 0)
        }
    }

}
