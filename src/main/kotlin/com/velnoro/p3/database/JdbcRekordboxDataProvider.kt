/*
 * Implements RekordboxDataProvider over a JDBC connection to a Rekordbox master.db: it reads
 * tracks, colors, playlists, MyTags and their memberships, and writes content rows, tag and
 * playlist links, reorders, renames and deletions. connect() first asks the live writer for an
 * upload session. When it gets one, the database is opened read-only and writes go out as
 * RekordboxLiveItem rows through that session. Otherwise writes run as local SQL transactions that
 * turn off auto-commit, commit, roll back on SQLException and restore the earlier auto-commit
 * setting. All methods share the mutable connection, liveSession, masterDbPath and cached database
 * ids, so connect() must come first, and most reads and writes begin with stopLiveSession().
 * Public writes go through executeWrite, which retries once directly against the file after a
 * failed live write.
 */
package com.velnoro.p3.database

import com.velnoro.app.data.file.FileTimestamps
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.platform.rekordbox.connection.RekordboxDataProvider
import com.velnoro.platform.rekordbox.live.RekordboxLiveAction
import com.velnoro.platform.rekordbox.live.RekordboxLiveItem
import com.velnoro.platform.rekordbox.live.RekordboxLiveUploader
import com.velnoro.platform.rekordbox.live.RekordboxLiveWriter
import java.nio.file.Path
import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.SQLException
import java.sql.Types
import com.velnoro.platform.rekordbox.RekordboxContentInsert
import java.sql.DriverManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.velnoro.platform.rekordbox.live.RekordboxWriteException
import com.velnoro.platform.rekordbox.RekordboxColor
import com.velnoro.platform.rekordbox.RekordboxTrack
import com.velnoro.platform.rekordbox.RekordboxStreamingUri
import java.nio.file.Paths
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.random.Random
import com.velnoro.platform.rekordbox.RekordboxFolder
import com.velnoro.platform.rekordbox.RekordboxTag
import com.velnoro.platform.rekordbox.RekordboxPathUtils
import com.velnoro.platform.rekordbox.RekordboxPlaylistAssociation
import java.sql.ResultSet
import java.io.File
import com.velnoro.p3.platform.rekordbox.connection.RekordboxLibrarySummary
import java.util.Locale
import kotlin.time.Instant

/**
 * Apart from the live writer and logger, every file or network access comes in as a plain
 * function, each defaulting to a package-level function, and insertContent2 and its helpers are
 * the only users of them. tagReader supplies the "date" tag and fileLoader the file timestamps.
 * fileSizeReader gives the byte size and trackReader the embedded artwork. byteReader downloads
 * artwork from http image paths, and fileWriter saves artwork beside the database, returning the
 * value stored in ImagePath. textReader yields the value kept in rb_file_id.
 */
class JdbcRekordboxDataProvider(
    private val liveClient: RekordboxLiveWriter,
    private val logger: Logger2 = Logger2.instance(),
    private val tagReader: (String) -> Map<String, Any?> = audioMetadataReader,
    private val fileLoader: (String) -> FileTimestamps = fileTimestampsReader,
    private val fileSizeReader: (String) -> Long = com.velnoro.p3.database.fileSizeReader,
    private val trackReader: (String) -> RekordboxAudioFileInfo? = audioFileInfoReader,
    private val byteReader: (String) -> ByteArray? = artworkDownloader,
    private val fileWriter: (Path, String, ByteArray) -> String? = artworkSaver,
    private val textReader: (String) -> String? = fileInodeReader,
) : RekordboxDataProvider {
    /**
     * Null until connect() succeeds, and null again after disconnect() or a failed connect(). It
     * is opened read-only while liveSession is set and writable otherwise, and reconnect()
     * replaces it.
     */
    private var connection: Connection? = null

    /**
     * Non-null means the file is open read-only and writes must reach rekordboxAgent through this
     * uploader. reconnect() and disconnect() clear it, after which the write helpers fall back to
     * SQL on connection.
     */
    private var liveSession: RekordboxLiveUploader? = null

    private var cachedToken: String? = null

    /**
     * Column names come from the map keys and one "?" per column is bound from the values in the
     * same iteration order, so the caller's map order decides the column order. Example: {ID="5",
     * Name="x"} on djmdArtist becomes "INSERT INTO djmdArtist (ID, Name) VALUES (?, ?)", with "5"
     * bound at index 1 and "x" at index 2. Table and column names are spliced into the SQL text,
     * not bound.
     */
    private fun insertRow(connection: Connection, tableName: String, row: Map<String, Any?>) {
        val columns = row.keys.toList()
        val placeholders = columns.joinToString(", ") { placeholderForKey(it) }
        val sql = "INSERT INTO $tableName (${columns.joinToString(", ")}) VALUES ($placeholders)"
        connection.prepareStatement(sql).use { statement ->
            row.values.forEachIndexed { index, value -> bindParameter(statement, index + 1, value) }
            statement.executeUpdate()
        }
    }

    /**
     * Chooses the typed JDBC setter from the value's runtime type. Any type not listed, such as
     * Boolean or ByteArray, goes through setObject and is left to the driver's own mapping. A null
     * is bound with Types.NULL rather than a column-specific type.
     */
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

    /**
     * Returns the first row with that ID, or null when none matches. rb_local_deleted is not
     * filtered, so soft-deleted rows are found too. deleteRecord sends this whole row as the
     * payload of a live Delete item.
     */
    private fun selectRowById(connection: Connection, tableName: String, id: String): Map<String, Any?>? {
        val sql = "SELECT * FROM $tableName WHERE ID = ?"
        return queryRows(connection, sql, id).firstOrNull()
    }

    /**
     * Every parameter is bound as a string, in order from index 1. Each result row becomes an
     * insertion-ordered map from column name to the driver's getObject value. A query with no
     * matches gives an empty list, not null.
     */
    private fun queryRows(
        connection: Connection,
        sql: String,
        vararg parameters: String,
    ): List<Map<String, Any?>> = connection.prepareStatement(sql).use { statement ->
        parameters.forEachIndexed { index, value -> statement.setString(index + 1, value) }
        statement.executeQuery().use { rs ->
            val metadata = rs.metaData
            buildList {
                while (rs.next()) {
                    val row = linkedMapOf<String, Any?>()
                    // JDBC column indexes start at 1, which is why the loop runs over
                    // 1..columnCount and not from 0.
                    for (index in 1..metadata.columnCount) {
                        row[metadata.getColumnName(index)] = rs.getObject(index)
                    }
                    add(row)
                }
            }
        }
    }

    /**
     * Updates use this Create action too: buildUpdateRow wraps a partial row that holds only ID,
     * the changed columns and updated_at.
     */
    private fun createLiveRequest(tableName: String, row: Map<String, Any?>) = RekordboxLiveItem(
        action = RekordboxLiveAction.Create,
        objectType = tableName,
        row = row,
    )

    /**
     * Callers pass the full row just read from the database, so the Delete item carries every
     * column of the row to remove, not only its ID.
     */
    private fun deleteLiveRequest(tableName: String, row: Map<String, Any?>) = RekordboxLiveItem(
        action = RekordboxLiveAction.Delete,
        objectType = tableName,
        row = row,
    )

    /**
     * Matches the exact Name among rows that are not soft-deleted and returns the first ID found,
     * or null. createPlaylist2 uses it to hand back an existing ID instead of inserting a second
     * playlist with the same name.
     */
    private fun findPlaylistIdByName(connection: Connection, name: String): String? =
        connection.prepareStatement("SELECT ID FROM djmdPlaylist WHERE Name = ? AND rb_local_deleted = 0 LIMIT 1").use { statement: PreparedStatement ->
            statement.setString(1, name)
            statement.executeQuery().let { rs -> if (rs.next()) rs.getString("ID") else null }
        }

    /**
     * Same exact-name lookup on djmdMyTag, used by createTag2 so that creating an existing tag
     * name returns the stored ID.
     */
    private fun findTagIdByName(connection: Connection, name: String): String? =
        connection.prepareStatement("SELECT ID FROM djmdMyTag WHERE Name = ? AND rb_local_deleted = 0 LIMIT 1").use { statement: PreparedStatement ->
            statement.setString(1, name)
            statement.executeQuery().let { rs -> if (rs.next()) rs.getString("ID") else null }
        }

    /**
     * The column argument does not affect the result, so queryForEach builds "?,?,?" for a chunk
     * of three IDs.
     */
    private fun placeholderFor(column: String): String = "?"

    /**
     * insertRow uses this for its VALUES list; each key yields one "?", matching the order in
     * which bindParameter binds the values.
     */
    private fun placeholderForKey(column: String): String = "?"

    /**
     * Holds the djmdContent columns whose values differ between a file on disk and a streaming
     * entry. createDefaultRecord fills it for streaming URIs and toLocalFileDefaults for local
     * paths, and insertContent2 copies each field into its column map.
     */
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
         * executeWrite logs this warning and passes its operation label as the first argument. ",
         * partly applied" is appended when the exception reports wroteSomething.
         */
        fun liveWriteFailureMessage(trackId: String, failure: RekordboxWriteException): String =
            "Live write failed for $trackId (${failure.message}${if (failure.wroteSomething) ", partly applied" else ""}); writing master.db directly instead"
        /**
         * findOrInsertByName logs this when a direct insert of a lookup row fails; label receives
         * the table name, for example djmdGenre.
         */
        fun insertFailureMessage(label: String, name: String, exception: SQLException): String =
            "Failed to create $label row for name=$name: ${exception.message}"
        private const val TAG = "JdbcRekordboxDataProvider"
    }

    // Path of the currently connected database
    private var masterDbPath: String? = null

    /**
     * Holds the device ID that resolveDatabaseIds found, paired with cachedUrl. connect() clears
     * both so that a newly opened database is read again.
     */
    private var cachedId: String? = null

    private var cachedLabel: String? = null

    /**
     * Returns true when an open connection exists or a new one is opened and validated, and false
     * after any failure, which is logged rather than thrown.
     */
    override suspend fun connect(path: String): Boolean = withContext(Dispatchers.IO) {
        // Reuse a connection that is still open
        val isConnected = connection?.let { !it.isClosed } == true

        // An open connection is kept as it is, with whatever live session it was opened with, and
        // the path argument is then ignored.
        if (isConnected) {
            logger.info("JdbcRekordboxDataProvider") {
                "Database is already connected."
            }
            true
        } else {
            // 1. Look up a live-write session for this database first.
            val uploader = liveClient.openSession(path)
            // handleMissingSession only informs the live writer. The connection is still opened,
            // writable, and later writes run as SQL directly on the file.
            if (uploader == null) {
                liveClient.handleMissingSession(path)
            }
            val canWrite = uploader != null

            // 2. Connect read-only whenever writes go through the live session.
            val isAlive = try {
                // readonly is true exactly when a session exists, so direct SQL writes only run on
                // a connection opened writable: here without a session, or after reconnect().
                connection = DriverManager.getConnection(
                    RekordboxRows.jdbcUrl(path, readonly = canWrite)
                )
                liveSession = uploader
                masterDbPath = path
                // Clearing both cached ids makes the next resolveDatabaseIds read MasterDBID and
                // DeviceID from this database, not from one connected earlier.
                cachedUrl = null
                cachedId = null

                if (canWrite) {
                    logger.info("JdbcRekordboxDataProvider") {
                        "Successfully connected to SQLite database at $path (read-only; writes go through rekordboxAgent)."
                    }
                } else {
                    logger.info("JdbcRekordboxDataProvider") {
                        "Successfully connected to SQLite database at $path."
                    }
                }

                // count(*) always yields one row when the database is readable, so getting no row
                // is treated as a broken connection and thrown into the catch below.
                connection?.createStatement().use { stmt ->
                    stmt?.executeQuery("SELECT count(*) as count FROM sqlite_master").use { rs ->
                        if (rs?.next() == true) {
                            logger.info("JdbcRekordboxDataProvider") {
                                "Database connection validated. Master table count: ${rs.getInt("count")}"
                            }
                        }
                        else {
                            throw SQLException("Failed to validate database connection.")
                        }
                    }
                }
                true
            } catch (e: Exception) {
                // Any exception, such as a bad path or a failed validation, closes whatever was
                // opened and clears connection and liveSession. The provider then reports false
                // and stays disconnected.
                logger.errorWithThrowable(
                    "JdbcRekordboxDataProvider",
                    "DB Connection error for $path: ${e.message}",
                    e
                )
                connection?.close()
                connection = null
                liveSession = null
                false
            }
            isAlive
        }
    }

    /**
     * Each public write hands a label and a block to executeWrite. The label only appears in the
     * failure warning. The block reads liveSession again on every run, which is how a retry after
     * a failed live write ends up as SQL on the file.
     */
    override suspend fun writeTrack(columns: RekordboxContentInsert): String? = executeWrite("insertContent") {
        insertContent2(columns)
    }

    override suspend fun addToTag(trackId: String, tagId: String): Boolean = executeWrite("addTrackToTag") {
        addTrackToTag2(trackId, tagId)
    }

    override suspend fun removeFromTag(trackId: String, tagId: String): Boolean = executeWrite("removeTrackFromTag") {
        removeTagLink(trackId, tagId)
    }

    override suspend fun addToPlaylist(trackId: String, playlistId: String): Boolean = executeWrite("addTrackToPlaylist") {
        addTrackToPlaylist2(trackId, playlistId)
    }

    /**
     * position is passed on as the occurrence index that removeTrackFromPlaylist uses; null
     * removes every link between that track and the playlist.
     */
    override suspend fun removeFromPlaylist(trackId: String, playlistId: String, position: Int?): Boolean = executeWrite("removeTrackFromPlaylist") {
        removePlaylistEntry(trackId, playlistId, position)
    }

    override suspend fun reorderPlaylist(playlistId: String, trackIds: List<String>): Boolean = executeWrite("reorderPlaylistTracks") {
        reorderPlaylistTracks(playlistId, trackIds)
    }

    override suspend fun createTag(name: String): String? = executeWrite("createTag") {
        createTag2(name)
    }

    override suspend fun deletePlaylist(playlistId: String): Boolean = executeWrite("deletePlaylist") {
        deletePlaylistRecord(playlistId)
    }

    override suspend fun deleteTag(tagId: String): Boolean = executeWrite("deleteTag") {
        deleteTagRecord(tagId)
    }

    override suspend fun createPlaylist(name: String): String? = executeWrite("createPlaylist") {
        createPlaylist2(name)
    }

    override suspend fun renamePlaylist(playlistId: String, name: String): Boolean = executeWrite("renamePlaylist") {
        renamePlaylistRecord(playlistId, name)
    }

    override suspend fun renameTag(tagId: String, name: String): Boolean = executeWrite("renameTag") {
        renameTagRecord(tagId, name)
    }

    // Without a live session the write runs once; with one, a failed live write
    // is reported, the database reconnected and the write retried once.
    private suspend fun <T> executeWrite(operation: String, block: suspend () -> T): T {
        // Without a session the block runs exactly once, and exceptions of any type reach the
        // caller unchanged.
        if (liveSession == null) {
            return block()
        }
        try {
            return block()
        } catch (e: RekordboxWriteException) {
            logger.warn("JdbcRekordboxDataProvider") { liveWriteFailureMessage(operation, e) }
            // agentPid is read from the session being given up, before reconnect() clears
            // liveSession; reading it later would always give null.
            liveClient.recordFailure(e.message ?: "live write failed", liveSession?.uploadTarget?.agentPid)
            reconnect()
            return block()
        }
    }

    /**
     * Reads the field at call time, so it returns null once stopLiveSession() or reconnect() has
     * dropped the session earlier in the same call.
     */
    private fun getLiveSession(): RekordboxLiveUploader? = liveSession

    // A live session whose rekordboxAgent no longer answers is dropped, and the database is
    // reopened writable so the next writes go to the file directly.
    private suspend fun stopLiveSession() {
        // Returns at once when there is no session, and changes nothing while liveClient.isAlive
        // reports true. Most reads and writes call this first, so a session that has died is
        // replaced before their SQL runs.
        val session = liveSession ?: return
        if (!liveClient.isAlive(session)) {
            reconnect()
        }
    }

    private suspend fun reconnect() = withContext(Dispatchers.IO) {
        // Needs the path recorded by connect(); without it, error() throws IllegalStateException.
        // liveSession is cleared first, and errors from closing the old connection are ignored so
        // that they cannot stop the writable reopen. The cached database ids are kept because the
        // path is unchanged.
        val path = masterDbPath ?: error("Database not connected. Call connect() first.")
        liveSession = null
        runCatching { connection?.close() }
        connection = DriverManager.getConnection(RekordboxRows.jdbcUrl(path, readonly = false))
    }

// JDBC Rekordbox provider: reads the library database on the IO dispatcher and maps the rows
// to domain objects. Without an open connection the loaders return empty lists.

    override suspend fun loadTracks(limit: Int): List<RekordboxTrack> {
        val tracks = withContext(Dispatchers.IO) {
            // Even reads check the agent first: if it stopped answering, the read-only connection
            // is swapped for a writable one before the query runs.
            stopLiveSession()
            val conn = connection

            try {
                // A limit of zero or less leaves LIMIT out and binds nothing; a limit of 50 adds
                // "LIMIT ?" and binds 50 at index 1. The LEFT JOINs keep tracks whose artist,
                // album, genre, label or key ID matches no row, with those names null.
                // Soft-deleted content is excluded.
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

                // With no connection, use runs its block with a null statement, the loop never
                // starts, and an empty list is returned.
                conn?.prepareStatement(query).use { statement ->
                    if (limit > 0) statement?.setInt(1, limit)

                    val results = mutableListOf<RekordboxTrackDto>()
                    statement?.executeQuery().use { rs ->
                        while (rs != null && rs.next()) {
                            results.add(RekordboxRows.toTrackDto(rs))
                        }
                    }
                    results
                }
            } catch (e: SQLException) {
                // SQLExceptions are rethrown wrapped in a plain Exception whose message names the
                // failed query; the other loaders follow the same pattern.
                throw Exception("Failed to fetch tracks: ${e.message}", e)
            }
        }
        // The rows are converted to tracks after leaving the IO context
        return tracks.map { RekordboxRows.toRekordboxTrack(it) }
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
            conn?.createStatement().use { stmt ->
                stmt?.executeQuery(query).use { rs ->
                    while (rs != null && rs.next()) {
                        // getInt would read a NULL ID as 0, which the WHERE clause prevents.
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

    private suspend fun insertContent2(content: RekordboxContentInsert): String? =
        withContext(Dispatchers.IO) {
            stopLiveSession()

            // Needs an open connection: without one the !! throws before any lookup or write takes
            // place.
            val conn = connection!!
            // Insertion is idempotent per FolderPath. An exact match among rows that are not
            // soft-deleted is returned as it is, so inserting the same path twice yields the same
            // ID and writes nothing the second time.
            val existingId = findContentIdByFolderPath(conn, content.folderPath)
            if (existingId != null) return@withContext existingId

            val uploader = liveSession
            // With a session, new artist, album, genre, label and key rows are collected here
            // instead of being inserted, so they go out in the same submitItems call as the
            // content row.
            val liveItems = if (uploader != null) mutableListOf<RekordboxLiveItem>() else null
            val wasAutoCommit = connection?.autoCommit ?: true

            var writtenArtwork: Pair<Path, String>? = null

            try {
                // In direct mode everything after this runs in one transaction, including the
                // lookup rows that findOrInsertByName inserts, so the rollback below removes those
                // as well.
                if (uploader == null) connection?.autoCommit = false

                // Content IDs are random non-negative decimal strings, drawn again until no
                // djmdContent row has them, deleted or not. MasterSongID reuses the same value.
                val id = newContentId(connection!!)
                val uuid = UUID.randomUUID().toString()
                val rbCreatedAt = RekordboxRows.getCurrentTimestamp()
                val (masterDbId, deviceId) = resolveDatabaseIds(connection!!)
                // rb_local_usn takes the table's current maximum as it is; for an empty
                // djmdContent, getMaxUsn gives 0.
                val rbLocalUsn = getMaxUsn(connection!!, "djmdContent")
                val stockDate = ZonedDateTime.now(ZoneOffset.UTC)
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))

                // A folderPath that RekordboxStreamingUri.parse accepts is treated as a streaming
                // entry: no file is read, the defaults come from createDefaultRecord, OrgArtistID
                // repeats ArtistID and rb_file_id is "0". Any other path is read for metadata, and
                // a read failure turns into null.
                val streamingInfo = RekordboxStreamingUri.parse(content.folderPath)
                val metadata = if (streamingInfo == null) {
                    runCatching { trackReader(content.folderPath) }.getOrNull()
                } else null
                val localMeta = if (streamingInfo != null) {
                    createDefaultRecord(content.folderPath)
                } else {
                    toLocalFileDefaults(content, stockDate)
                }

                // Write album art to contents directory
                val contentsDir = masterDbPath?.let { Paths.get(it).parent }
                // Embedded artwork takes precedence. Only without it is an imagePath starting with
                // "http" downloaded, and a failed download simply leaves the track without
                // artwork.
                val artworkBytes = metadata?.artwork
                    ?: content.imagePath?.takeIf { it.startsWith("http") }?.let {
                        runCatching { byteReader(it) }.getOrNull()
                    }
                // The artwork file is written before the row so that ImagePath can point at it. It
                // is saved in the directory that holds master.db under the row's UUID, and a
                // failed save yields null.
                val artworkFile = if (contentsDir != null && artworkBytes != null) {
                    runCatching { fileWriter(contentsDir, uuid, artworkBytes) }.getOrNull()
                } else null
                // writtenArtwork is set only when a file was actually saved; the catch blocks use
                // it to delete that file when the row is not written.
                writtenArtwork = if (artworkFile != null) Pair(contentsDir!!, uuid) else null

                // Resolve FK IDs (creates new records if needed)
                val artistId = content.artistName?.takeIf { it.isNotBlank() }
                    ?.let { findOrInsertByName(connection!!, "djmdArtist", it, liveItems) }
                val albumId = content.albumName?.takeIf { it.isNotBlank() }
                    ?.let { findOrInsertByName(connection!!, "djmdAlbum", it, liveItems) }
                val genreId = content.genreName?.takeIf { it.isNotBlank() }
                    ?.let { findOrInsertByName(connection!!, "djmdGenre", it, liveItems) }
                val labelId = content.labelName?.takeIf { it.isNotBlank() }
                    ?.let { findOrInsertByName(connection!!, "djmdLabel", it, liveItems) }
                // A blank or missing key name, and a key insert that failed and returned null,
                // both end in KeyID "0". The other four lookup IDs fall back to an empty string in
                // the map below.
                val keyId = content.keyName?.takeIf { it.isNotBlank() }
                    ?.let { findOrInsertByName(connection!!, "djmdKey", it, liveItems) }
                    ?: "0"

                // Insertion order here becomes the column order of the INSERT or of the live row.
                // ImagePath prefers the saved artwork and otherwise keeps imagePath only if it
                // starts with "/PIONEER/". So an https URL whose download failed gives "", while
                // "/PIONEER/x.jpg" is kept. A null colorId becomes "0". For local files,
                // rb_file_id is textReader's value, or a random non-negative integer string when
                // that is null.
                val values = linkedMapOf<String, Any?>(
                    "ID" to id,
                    "FolderPath" to content.folderPath,
                    "FileNameL" to content.fileNameLong,
                    "FileNameS" to "",
                    "Title" to content.title,
                    "ArtistID" to (artistId ?: ""),
                    "AlbumID" to (albumId ?: ""),
                    "GenreID" to (genreId ?: ""),
                    "BPM" to content.bpmHundredths,
                    "Length" to content.durationSeconds,
                    "TrackNo" to 0,
                    "BitRate" to localMeta.bitRate,
                    "BitDepth" to localMeta.bitDepth,
                    "Commnt" to (content.comments ?: ""),
                    "FileType" to localMeta.fileType,
                    "Rating" to content.starRating,
                    "ReleaseYear" to (localMeta.releaseYear ?: 0),
                    "RemixerID" to "",
                    "LabelID" to (labelId ?: ""),
                    "OrgArtistID" to if (streamingInfo != null) (artistId ?: "") else "",
                    "KeyID" to keyId,
                    "StockDate" to stockDate,
                    "ColorID" to (content.colorId ?: 0).toString(),
                    "DJPlayCount" to 0,
                    "ImagePath" to (artworkFile ?: content.imagePath?.takeIf { it.startsWith("/PIONEER/") } ?: ""),
                    "MasterDBID" to (masterDbId ?: ""),
                    "MasterSongID" to id,
                    "AnalysisDataPath" to "",
                    "SearchStr" to "",
                    "FileSize" to localMeta.fileSize,
                    "DiscNo" to 0,
                    "ComposerID" to "",
                    "Subtitle" to "",
                    "SampleRate" to localMeta.sampleRate,
                    "DisableQuantize" to "",
                    "Analysed" to 0,
                    "ReleaseDate" to "",
                    "DateCreated" to localMeta.dateCreated,
                    "ContentLink" to localMeta.contentLink,
                    "Tag" to "",
                    "ModifiedByRBM" to "",
                    "HotCueAutoLoad" to "on",
                    "DeliveryControl" to localMeta.deliveryControl,
                    "DeliveryComment" to "",
                    "CueUpdated" to "",
                    "AnalysisUpdated" to "",
                    "TrackInfoUpdated" to "",
                    "Lyricist" to "",
                    "ISRC" to "",
                    "SamplerTrackInfo" to 0,
                    "SamplerPlayOffset" to 0,
                    "SamplerGain" to 0.0f,
                    "VideoAssociate" to "0",
                    "LyricStatus" to 0,
                    "ServiceID" to 0,
                    "OrgFolderPath" to "",
                    "Reserved1" to "",
                    "Reserved2" to "",
                    "Reserved3" to "",
                    "Reserved4" to "",
                    "ExtInfo" to localMeta.extInfo,
                    "rb_file_id" to if (streamingInfo != null) "0" else (textReader(content.folderPath) ?: Random.nextInt().and(0x7FFFFFFF).toString()),
                    "DeviceID" to (deviceId ?: ""),
                    "rb_LocalFolderPath" to "",
                    "SrcID" to "",
                    "SrcTitle" to "",
                    "SrcArtistName" to "",
                    "SrcAlbumName" to "",
                    "SrcLength" to "",
                    "UUID" to uuid,
                    "rb_data_status" to 0,
                    "rb_local_data_status" to 0,
                    "rb_local_deleted" to 0,
                    "rb_local_synced" to 0,
                    "usn" to null,
                    "rb_local_usn" to rbLocalUsn,
                    "created_at" to rbCreatedAt,
                    "updated_at" to rbCreatedAt,
                )

                // Direct mode inserts the row and commits. Live mode sends the queued lookup rows
                // ahead of the content row in one list and then calls liveClient.confirmWrite with
                // the new ID. Both return the new ID.
                if (uploader == null) {
                    insertRow(connection!!, "djmdContent", values)
                    connection?.commit()
                } else {
                    val allItems = (liveItems ?: emptyList()) + createLiveRequest("djmdContent", values)
                    uploader.submitItems(allItems)
                    liveClient.confirmWrite(id)
                }

                logger.info("JdbcRekordboxDataProvider") { insertedMessage(id, content) }

                id
            } catch (e: SQLException) {
                // A SQLException gives null rather than an exception: direct writes are rolled
                // back, the saved artwork file is deleted and the failure is logged.
                if (uploader == null) connection?.rollback()
                val (dir, fname) = writtenArtwork ?: (null to null)
                if (dir != null && fname != null) {
                    deleteArtwork(dir, fname)
                }
                logger.errorWithThrowable("JdbcRekordboxDataProvider", e) { failedMessage(content, e) }
                null
            } catch (e: Throwable) {
                // Remove the artwork written for this row before propagating
                writtenArtwork?.let { (dir, fname) -> deleteArtwork(dir, fname) }
                // Other failures, including any RekordboxWriteException, are rethrown after
                // cleanup, so executeWrite can run the whole insert again against the file.
                throw e
            } finally {
                // Auto-commit was only changed in direct mode, so it is only restored there.
                if (uploader == null) connection?.autoCommit = wasAutoCommit
            }
        }

    private fun insertedMessage(id: String, content: RekordboxContentInsert): String {
        return "Inserted djmdContent ID=$id for path=${content.folderPath}"
    }

    private fun failedMessage(content: RekordboxContentInsert, e: SQLException): String {
        return "Failed to insert djmdContent for ${content.folderPath}: ${e.message}"
    }

// Reads folders, playlists, tags and tag categories from the Rekordbox database.

    override suspend fun loadFolders(): List<RekordboxFolder> =
        withContext(Dispatchers.IO) {
            // Reads djmdMyTag rows with Attribute 1. Their id goes through
            // RekordboxRows.getCategoryTagName, the same mapping loadMyTags applies to a tag's
            // ParentID, so a tag's parentId equals the id of the folder above it.
            stopLiveSession()
            val folders = mutableListOf<RekordboxFolder>()
            val sql = """
            SELECT ID, Name, ParentID, Seq
            FROM djmdMyTag
            WHERE Attribute = 1 AND rb_local_deleted = 0
        """.trimIndent()

            try {
                connection?.createStatement().use { stmt ->
                    stmt?.executeQuery(sql).use { rs ->
                        while (rs != null && rs.next()) {
                            // A ParentID of "root" becomes a null parentId, and a NULL Seq becomes
                            // position 0; wasNull is checked after getInt because getInt alone
                            // reads NULL as 0.
                            folders.add(
                                RekordboxFolder(
                                    id = RekordboxRows.getCategoryTagName(rs.getString("ID")),
                                    name = rs.getString("Name"),
                                    parentId = rs.getString("ParentID").takeIf { it != "root" },
                                    position = rs.getInt("Seq").takeIf { !rs.wasNull() } ?: 0,
                                ),
                            )
                        }
                    }
                }
                folders
            } catch (ex: SQLException) {
                throw Exception("Failed to fetch MyTag categories: ${ex.message}", ex)
            }
        }

    override suspend fun loadPlaylists(): List<RekordboxFolder> {
        return withContext(Dispatchers.IO) {
            // Same shape as loadFolders but on djmdPlaylist with Attribute 1, and the raw IDs are
            // returned unmapped.
            stopLiveSession()
            val playlistFolders = mutableListOf<RekordboxFolder>()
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
                            playlistFolders.add(
                                RekordboxFolder(
                                    id = rs.getString("ID"),
                                    name = rs.getString("Name"),
                                    parentId = rs.getString("ParentID").takeIf { it != "root" },
                                    position = rs.getInt("Seq").takeIf { !rs.wasNull() } ?: 0,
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
        return withContext(Dispatchers.IO) {
            // Reads djmdPlaylist rows with Attribute 0, through the PlaylistName alias that
            // toTagDto is told to read, and turns them into tags of kind "playlist" after leaving
            // the IO context. createPlaylist2 inserts Attribute 0 rows, so new playlists appear
            // here.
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
                                RekordboxRows.toTagDto(rs, "PlaylistName"),
                            )
                        }
                    }
                }
                playlists
            } catch (ex: SQLException) {
                throw Exception("Failed to fetch playlists: ${ex.message}", ex)
            }
        }.map { dto ->
            RekordboxRows.toRekordboxTag(dto, "playlist")
        }
    }

    override suspend fun loadPlaylistTrackIds(playlistId: String): List<String> {
        return withContext(Dispatchers.IO) {
            stopLiveSession()
            val trackIds = mutableListOf<String>()
            // Results follow TrackNo and are not made distinct, so a track placed twice in the
            // playlist appears twice. The join drops links whose content row is soft-deleted.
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

// Rekordbox queries that load tracks by ID, tag track IDs, library track IDs and MyTags
// from the database.

    override suspend fun loadTracksByIds(ids: Set<String>): List<RekordboxTrack> {
        // An empty set returns at once, without calling stopLiveSession or touching the database.
        if (ids.isEmpty()) return emptyList()

        val trackDtos = withContext(Dispatchers.IO) {
            stopLiveSession()

            val results = mutableListOf<RekordboxTrackDto>()

            // Build the IN clause with placeholders
            val placeholders = ids.joinToString(",") { "?" }

            // Gets one "?" per ID. IDs are bound in the set's iteration order, but the tracks come
            // back in the database's row order, not the order of ids. Unknown or soft-deleted IDs
            // are simply missing from the result.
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
                val connection = connection
                // Without a connection the ?. chain skips the query and an empty list is returned.
                connection?.prepareStatement(sql)?.use { statement ->
                    ids.forEachIndexed { index, id ->
                        statement.setString(index + 1, id)
                    }
                    val resultSet = statement.executeQuery()
                    resultSet.use { rs ->
                        while (rs.next()) {
                            results.add(RekordboxRows.toTrackDto(rs))
                        }
                    }
                }
            } catch (e: SQLException) {
                throw Exception("Failed to fetch tracks by IDs: ${e.message}", e)
            }

            results
        }

        return trackDtos.map { RekordboxRows.toRekordboxTrack(it) }
    }

    override suspend fun loadTagTrackIds(tagId: String): List<String> = withContext(Dispatchers.IO) {
        stopLiveSession()

        val trackIds = mutableListOf<String>()
        // Same shape as loadPlaylistTrackIds, for djmdSongMyTag links ordered by their TrackNo,
        // with soft-deleted links and content left out.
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
            val connection = connection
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

    override suspend fun loadLibraryTrackIds(): Set<String> = withContext(Dispatchers.IO) {
        stopLiveSession()

        val trackIds = mutableSetOf<String>()
        // An ID is returned only when its FolderPath passes RekordboxPathUtils.isLocalFilePath;
        // other paths are skipped after being read.
        val sql = """
                SELECT ID, FolderPath FROM djmdContent
                WHERE FolderPath IS NOT NULL
                  AND rb_local_deleted = 0
            """.trimIndent()

        try {
            val connection = connection
            connection?.createStatement()?.use { statement ->
                val resultSet = statement.executeQuery(sql)
                resultSet.use { rs ->
                    while (rs.next()) {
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
            // Selects every named djmdMyTag row whose ParentID is not "root". The ParentID is then
            // replaced by getCategoryTagName so it equals the id loadFolders gives the parent row.
            // DISTINCT only removes rows that are identical in all three columns.
            val sql = """
                SELECT DISTINCT ID, Name as TagName, ParentID
                FROM djmdMyTag
                WHERE Name IS NOT NULL AND ParentID != 'root' AND rb_local_deleted = 0
            """.trimIndent()

            try {
                val connection = connection
                connection?.createStatement()?.use { statement ->
                    val resultSet = statement.executeQuery(sql)
                    resultSet.use { rs ->
                        while (rs.next()) {
                            val id = rs.getString("ID")
                            val tagName = rs.getString("TagName")
                            val parentId = rs.getString("ParentID")
                            val categoryName = RekordboxRows.getCategoryTagName(parentId)
                            tagDtos.add(
                                RekordboxTagDto(
                                    id = id,
                                    name = tagName,
                                    parentId = categoryName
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

        return tags.map { RekordboxRows.toRekordboxTag(it, "Tag") }
    }

    // ---- Queries ----

    override suspend fun loadTagsByTrack(songIds: Set<String>?): Map<String, List<RekordboxTag>> = withContext(Dispatchers.IO) {
        // Groups MyTags by ContentID. songIds null reads every link, otherwise only links for the
        // given IDs, in chunks of 500 through queryForEach. A track without tags gets no key at
        // all rather than an empty list.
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
            queryForEach(sql, "smt.ContentID", orderColumn = null, songIds = songIds) { rs ->
                val contentId = rs.getString("ContentID")
                val tag = RekordboxRows.toRekordboxTag(RekordboxRows.toTagDto(rs, "TagName"), "Tag")
                result.getOrPut(contentId) { mutableListOf() }.add(tag)
            }
        } catch (e: SQLException) {
            throw Exception("Failed to fetch MyTag memberships: ${e.message}", e)
        }
        result
    }

    override suspend fun loadSubItemsByTrack(songIds: Set<String>?): Map<String, List<RekordboxPlaylistAssociation>> = withContext(Dispatchers.IO) {
        // For each ContentID, lists every playlist containing it, with its TrackNo as position and
        // the link's created_at as dateAdded; a track placed twice in one playlist gives two
        // associations.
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
            queryForEach(sql, "spl.ContentID", orderColumn = "spl.TrackNo", songIds = songIds) { rs ->
                val contentId = rs.getString("ContentID")
                val tag = RekordboxRows.toRekordboxTag(RekordboxRows.toTagDto(rs, "PlaylistName"), "playlist")
                result.getOrPut(contentId) { mutableListOf() }.add(
                    RekordboxPlaylistAssociation(
                        tag = tag,
                        position = rs.getInt("TrackNo"),
                        dateAdded = rs.getString("created_at")
                    )
                )
            }
        } catch (e: SQLException) {
            throw Exception("Failed to fetch playlist memberships: ${e.message}", e)
        }
        // With more than one chunk the rows are only ordered within each chunk, so sort again.
        if (songIds != null && songIds.size > 500) {
            // Example: with 500 IDs a single ordered query runs and nothing is sorted, while with
            // 501 IDs two queries run and each track's list is sorted by position.
            for (list in result.values) {
                if (list.size > 1) list.sortWith(compareBy { it.position })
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
        // baseSql must end inside a WHERE clause, because a chunked query appends " AND <column>
        // IN (...)" to it, with ORDER BY placed after that. Example: 1200 IDs run three statements
        // with 500, 500 and 200 placeholders. An empty set runs no query, and neither does a null
        // connection.
        val order = orderColumn?.let { " ORDER BY $it" } ?: ""
        if (songIds == null) {
            connection?.createStatement()?.use { st ->
                st.executeQuery("$baseSql$order")?.use { rs -> while (rs.next()) row(rs) }
            }
        } else {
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
        // An existing link that is not soft-deleted makes the call succeed without writing, so
        // adding twice leaves one link. A soft-deleted link does not count, and a new row is
        // added.
        if (hasRowWithKeys("djmdSongMyTag", "ContentID", contentId, "MyTagID", tagId)) {
            logger.info { "Track $contentId is already associated with tag $tagId." }
            return@withContext true
        }
        val now = RekordboxRows.getCurrentTimestamp()
        // The link ID is a random UUID string, unlike the numeric IDs drawn for content, tag and
        // playlist rows. TrackNo is one past the tag's highest live TrackNo.
        val data = linkedMapOf<String, Any>(
            "ID" to java.util.UUID.randomUUID().toString(),
            "ContentID" to contentId,
            "MyTagID" to tagId,
            "TrackNo" to nextTrackNumber("djmdSongMyTag", "MyTagID", tagId),
            "created_at" to now,
            "updated_at" to now
        )
        // insertRow chooses the path: a live Create item when a session exists, otherwise a
        // committed SQL insert.
        insertRow("djmdSongMyTag", data, "Failed to add track to tag")
        true
    }

    private suspend fun removeTagLink(contentId: String, tagId: String): Boolean =
        removeTrackLink("djmdSongMyTag", "ContentID", contentId, "MyTagID", tagId)

    // ---- Playlists ----

    private suspend fun addTrackToPlaylist2(contentId: String, playlistId: String): Boolean = withContext(Dispatchers.IO) {
        stopLiveSession()
        if (hasRowWithKeys("djmdSongPlaylist", "ContentID", contentId, "PlaylistID", playlistId)) {
            logger.info { "Track $contentId is already associated with playlist $playlistId." }
            return@withContext true
        }
        val now = RekordboxRows.getCurrentTimestamp()
        // Only links that are not soft-deleted count. With TrackNo 1, 2 and 5 present the new link
        // gets 6, and an empty playlist starts at 1.
        val nextNo = nextTrackNumber("djmdSongPlaylist", "PlaylistID", playlistId)
        val conn = connection!!
        // Unlike tag links, playlist links also carry rb_local_usn, set to the table's current
        // maximum.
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
     * null removes every link between the track and the playlist through removeTrackLink; any
     * other value removes a single occurrence.
     */
    private suspend fun removePlaylistEntry(contentId: String, playlistId: String, trackNumber: Int?): Boolean {
        return if (trackNumber == null) {
            removeTrackLink("djmdSongPlaylist", "ContentID", contentId, "PlaylistID", playlistId)
        } else {
            removeTrackFromPlaylist(contentId, playlistId, trackNumber)
        }
    }

/**
 * Provides a concrete implementation of [RekordboxDataProvider] that uses a JDBC [Connection] to
 * access the Rekordbox database directly.
 */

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
            *arrayOf(contentId, playlistId),
        )
        // The value is used as a zero-based index into the matching rows in TrackNo order, not
        // compared with TrackNo. Example: links at TrackNo 3, 7 and 9 with occurrence 1 remove the
        // row at 7, and occurrence 5 falls back to the last row, at 9. With no match the result is
        // false.
        val row = matchingRows.getOrNull(occurrence) ?: matchingRows.lastOrNull() ?: return@withContext false

        val liveSession = getLiveSession()
        // In live mode the full row goes out as one Delete item, and true is returned as soon as
        // submitItems returns.
        if (liveSession != null) {
            liveSession.submitItems(
                listOf(
                    deleteLiveRequest("djmdSongPlaylist", row),
                ),
            )
            return@withContext true
        }

        val previousAutoCommit = connection?.autoCommit ?: true
        return@withContext try {
            connection?.autoCommit = false
            // The direct path removes the row by ID with DELETE instead of setting
            // rb_local_deleted, and reports true only if a row was affected.
            connection?.prepareStatement(
                "DELETE FROM djmdSongPlaylist WHERE ID = ?",
            ).use { statement ->
                statement?.setString(1, row["ID"].toString())
                val count = statement?.executeUpdate() ?: 0
                connection?.commit()
                count > 0
            }
        } catch (exception: SQLException) {
            connection?.rollback()
            throw Exception("Failed to remove playlist row: ${exception.message}", exception)
        } finally {
            connection?.autoCommit = previousAutoCommit
        }
    }

    /**
     * Rewrites TrackNo for every live link in the playlist so that they follow newOrder. Live mode
     * sends the new numbers as update items; direct mode updates them in one batch inside a
     * transaction.
     */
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

            // Each content ID in newOrder takes the next unused row for that track, so duplicates
            // in the playlist are matched in order. Example: rows (r1,A),(r2,B),(r3,A),(r4,C) and
            // newOrder [A,C,X,A] give r1, r4, r3. X has no row and is skipped, and r2 is appended
            // last.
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

            // Positions are renumbered from 1 with no gaps, whatever the earlier TrackNo values
            // were.
            val updates = orderedIds.mapIndexed { index, rowId -> rowId to index + 1 }
            val now = RekordboxRows.getCurrentTimestamp()
            if (liveSession != null) {
                liveSession.submitItems(
                    updates.map { (rowId, trackNo) ->
                        buildUpdateRow(
                            "djmdSongPlaylist",
                            rowId,
                            mapOf("TrackNo" to trackNo),
                        )
                    },
                )
            } else {
                // Every row in the batch gets the same updated_at and the table's current maximum
                // rb_local_usn.
                val usn = getMaxUsn(connection!!, "djmdSongPlaylist")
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
                    statement.executeBatch()
                }
                connection?.commit()
            }
            true
        } catch (exception: SQLException) {
            if (liveSession == null) {
                // Unlike most writers here, a SQLException is logged and reported as false rather
                // than thrown.
                connection?.rollback()
            }
            logger.errorWithThrowable(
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

// JDBC-backed Rekordbox data provider.

    private val servicesLock = Any()

    /**
     * Runs on the caller's dispatcher and returns null only when there is no connection. An
     * existing tag with the same Name is returned instead of a new one. Seq is one past the
     * highest Seq in djmdMyTag, counting deleted rows: if the table is empty, MAX gives NULL,
     * getInt reads 0 and Seq becomes 1. IDs are drawn by generateUniqueId.
     */
    private suspend fun createTag2(tagName: String): String? {
        val connection = connection ?: return null
        findTagIdByName(connection, tagName)?.let { existingId ->
            return existingId
        }

        val tagId = generateUniqueId(connection)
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

    /**
     * Removes the tag together with its djmdSongMyTag links through deleteRecord.
     */
    private suspend fun deleteTagRecord(tagId: String): Boolean = deleteRecord("djmdMyTag", "djmdSongMyTag", "MyTagID", tagId, "tag")

    private suspend fun deletePlaylistRecord(playlistId: String): Boolean =
        deleteRecord("djmdPlaylist", "djmdSongPlaylist", "PlaylistID", playlistId, "playlist")

    /**
     * New playlists get ParentID "root" and Attribute 0, so loadTags lists them and loadPlaylists,
     * which reads Attribute 1, does not. ID, Seq and rb_local_usn follow the same rules as for
     * tags, with IDs checked against djmdPlaylist.
     */
    private suspend fun createPlaylist2(playlistName: String): String? {
        val connection = connection ?: return null
        findPlaylistIdByName(connection, playlistName)?.let { existingId ->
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

    private suspend fun renamePlaylistRecord(
        playlistId: String,
        name: String,
    ): Boolean = renameRecord("djmdPlaylist", playlistId, name, "playlist")

    private suspend fun renameTagRecord(
        tagId: String,
        name: String,
    ): Boolean = renameRecord("djmdMyTag", tagId, name, "tag")

    /**
     * On success, connection and liveSession are cleared, while masterDbPath and the cached
     * database ids stay until the next connect(). If close() throws SQLException, false is
     * returned and the fields keep their old values.
     */
    override suspend fun disconnect(): Boolean =
        withContext(Dispatchers.IO) {
            try {
                connection?.close()
                connection = null
                liveSession = null
                cachedToken = null
                true
            } catch (e: SQLException) {
                logger.errorWithThrowable(TAG, "Failed to close database: ${e.message}", e)
                false
            }
        }

    /**
     * For a null connection the safe call yields null, which is not false, so both a missing and a
     * closed connection throw IllegalStateException.
     */
    private fun ensureConnected() {
        check(connection?.isClosed == false) {
            "Database not connected or connection closed. Call connect() first."
        }
    }

    /**
     * Checks the connection but not the agent's liveness. In live mode it sends a Delete item for
     * each matching row that is not soft-deleted and returns true if there was any. In direct mode
     * it deletes every row matching both keys, soft-deleted or not, in one committed statement.
     */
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
                val currentConnection = connection!!
                val items =
                    queryRows(
                        currentConnection,
                        "SELECT * FROM $tableName WHERE $trackColumn = ? AND $targetColumn = ? AND rb_local_deleted = 0",
                        trackId,
                        targetId,
                    ).map { deleteLiveRequest(tableName, it) }
                // An empty list is still submitted when nothing matched, and the result is then
                // false.
                liveSession!!.submitItems(items)
                return@withContext items.isNotEmpty()
            }

            val sql = "DELETE FROM $tableName WHERE $trackColumn = ? AND $targetColumn = ?"
            val currentConnection = connection
            val originalAutoCommit = currentConnection?.autoCommit ?: true

            try {
                currentConnection?.autoCommit = false
                val rowsDeleted =
                    currentConnection?.prepareStatement(sql)?.use { statement ->
                        statement.setString(1, trackId)
                        statement.setString(2, targetId)
                        statement.executeUpdate().also {
                            currentConnection.commit()
                        }
                    } ?: 0

                rowsDeleted > 0
            } catch (e: SQLException) {
                currentConnection?.rollback()
                throw Exception("Failed to remove track association: ${e.message}", e)
            } finally {
                currentConnection?.autoCommit = originalAutoCommit
            }
        }


    /**
     * Removes a record and its link rows. In live mode the record is looked up by ID, false is
     * returned if it is absent, and the link Delete items are placed ahead of the record's. In
     * direct mode both deletes share one commit that runs even when no record matched. The links
     * of an unknown ID are then still removed, and the result is false.
     */
    private suspend fun deleteRecord(
        table: String,
        linkTable: String,
        linkColumn: String,
        id: String,
        label: String,
    ): Boolean = withContext(Dispatchers.IO) {
        stopLiveSession()
        liveSession?.let {
            val conn = connection!!
            val row = selectRowById(conn, table, id) ?: return@withContext false
            val linkRows = queryRows(
                conn,
                "SELECT * FROM $linkTable WHERE $linkColumn = ? AND rb_local_deleted = 0",
                *arrayOf(id),
            )
            val items = linkRows.map { deleteLiveRequest(linkTable, it) } +
                deleteLiveRequest(table, row)
            it.submitItems(items)
            true
        } ?: run {
            val sql = "DELETE FROM $table WHERE ID = ?"
            val originalAutoCommit = connection?.autoCommit ?: true
            try {
                connection?.autoCommit = false
                connection?.prepareStatement("DELETE FROM $linkTable WHERE $linkColumn = ?")?.use { linkStmt ->
                    linkStmt.setString(1, id)
                    linkStmt.executeUpdate()
                }
                val rowsAffected = connection?.prepareStatement(sql)?.use { stmt ->
                    stmt.setString(1, id)
                    val affected = stmt.executeUpdate()
                    connection?.commit()
                    affected
                } ?: 0
                rowsAffected > 0
            } catch (e: SQLException) {
                connection?.rollback()
                throw Exception("Failed to delete $label: ${e.message}", e)
            } finally {
                connection?.autoCommit = originalAutoCommit
            }
        }
    }

    /**
     * In live mode, insertRowsBatch sends a partial row with Name and updated_at, but only when
     * the ID exists, and returns false otherwise. The SQL path changes Name alone and returns true
     * if a row was updated.
     */
    private suspend fun renameRecord(
        table: String,
        id: String,
        name: String,
        label: String,
    ): Boolean = withContext(Dispatchers.IO) {
        stopLiveSession()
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

    /**
     * A missing connection throws IllegalStateException even when a session exists, because the
     * check comes first. A SQLException comes back wrapped with the label as prefix, for example
     * "Failed to create tag: <driver message>".
     */
    private suspend fun insertRow(table: String, row: Map<String, Any?>, label: String) {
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

    /**
     * Skips IDs with no row in the table, deleted or not, and submits one update item per
     * remaining ID, even when the list ends up empty. It returns the number of IDs kept.
     */
    private suspend fun insertRowsBatch(
        liveSession: RekordboxLiveUploader,
        table: String,
        trackIds: List<String>,
        updateValues: Map<String, Any>,
    ): Int {
        var processed = 0
        val items = trackIds.mapNotNull { trackId ->
            if (!rowExists(connection!!, table, trackId)) return@mapNotNull null
            processed++
            buildUpdateRow(table, trackId, updateValues)
        }
        liveSession.submitItems(items)
        return processed
    }

    /**
     * updated_at is put last, so it overrides any updated_at passed in updateValues; ID is put
     * first and is overridden by an "ID" key in the values.
     */
    private fun buildUpdateRow(
        table: String,
        trackId: String,
        updateValues: Map<String, Any>,
    ): RekordboxLiveItem = createLiveRequest(table, LinkedHashMap<String, Any>().apply {
        put("ID", trackId)
        putAll(updateValues)
        put("updated_at", RekordboxRows.getCurrentTimestamp())
    })

    /**
     * Matches any row with that ID, soft-deleted ones included.
     */
    private fun rowExists(connection: Connection, table: String, id: String): Boolean =
        connection.prepareStatement("SELECT 1 FROM $table WHERE ID = ? LIMIT 1").use { stmt ->
            stmt.setString(1, id)
            stmt.executeQuery().use { rs -> rs.next() }
        }

    /**
     * Only rows that are not soft-deleted count. Without a connection the result is false, so the
     * caller goes on to insert.
     */
    private fun hasRowWithKeys(
        table: String,
        keyColumnA: String,
        keyValueA: String,
        keyColumnB: String,
        keyValueB: String,
    ): Boolean {
        val sql = "SELECT 1 FROM $table WHERE $keyColumnA = ? AND $keyColumnB = ? AND rb_local_deleted = 0 LIMIT 1"
        return connection?.prepareStatement(sql)?.use { stmt ->
            stmt.setString(1, keyValueA)
            stmt.setString(2, keyValueB)
            stmt.executeQuery().use { rs -> rs.next() }
        } ?: false
    }

    /**
     * COALESCE turns the NULL maximum of an empty set into 0, so the first link gets 1. The
     * fallback to 1 also covers a missing connection.
     */
    private fun nextTrackNumber(table: String, keyColumn: String, keyValue: String): Int {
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

    /**
     * Draws values in 0..2147483647 until one is unused in djmdMyTag. Soft-deleted rows count as
     * used, so their IDs are never reused.
     */
    private fun generateUniqueId(connection: Connection): String {
        while (true) {
            // Mask off the sign bit so the id is never negative
            val id = (Random.nextInt() and 0x7fffffff).toString()
            if (!tagExists(connection, id)) return id
        }
    }

    /**
     * Holds the MasterDBID that resolveDatabaseIds resolved and also works as its cache flag:
     * while null, the next call queries the database again.
     */
    private var cachedUrl: String? = null

    /**
     * Covers all rows, deleted ones included. An empty table yields NULL, which getInt reads as 0,
     * so the first Seq is 1.
     */
    private fun nextMyTagSeq(connection: Connection): Int =
        connection.prepareStatement("SELECT MAX(Seq) FROM djmdMyTag").use { stmt ->
            val rs = stmt.executeQuery()
            if (rs.next()) rs.getInt(1) + 1 else 1
        }

    private fun playlistExists(connection: Connection, id: String): Boolean =
        connection.prepareStatement("SELECT 1 FROM djmdPlaylist WHERE ID = ? LIMIT 1").use { stmt ->
            stmt.setString(1, id)
            stmt.executeQuery().next()
        }

    /**
     * Same drawing rule as generateUniqueId, checked against djmdPlaylist.
     */
    private fun newPlaylistId(connection: Connection): String {
        var id: String
        do {
            id = (Random.nextInt() and 0x7FFFFFFF).toString()
        } while (playlistExists(connection, id))
        return id
    }

    private fun nextPlaylistSeq(connection: Connection): Int =
        connection.prepareStatement("SELECT MAX(Seq) FROM djmdPlaylist").use { stmt ->
            val rs = stmt.executeQuery()
            if (rs.next()) rs.getInt(1) + 1 else 1
        }

    /**
     * Returns the largest rb_local_usn as it is. A NULL from an empty table reads as 0 through
     * getInt.
     */
    private fun getMaxUsn(conn: Connection, tableName: String): Int {
        return conn.prepareStatement("SELECT MAX(rb_local_usn) FROM $tableName").use { stmt ->
            val rs = stmt.executeQuery()
            if (rs.next()) rs.getInt(1) else 0
        }
    }

    /**
     * Matches the exact FolderPath string, so paths that differ in case or separators count as
     * different tracks.
     */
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

    /**
     * MasterDBID comes from the first live content row, then djmdProperty.DBID, then
     * djmdDevice.MasterDBID; DeviceID from the content row, then djmdProperty.DeviceID, then
     * djmdDevice.ID. Blank strings count as missing. Example: a content row with MasterDBID ""
     * falls through to the property DBID. The cache only holds once a MasterDBID was found;
     * otherwise every call queries again.
     */
    internal fun resolveDatabaseIds(connection: Connection): Pair<String?, String?> {
        if (cachedUrl != null) {
            return cachedUrl to cachedId
        }

        var masterDbId: String? = null
        var deviceId: String? = null
        connection.prepareStatement(
            "SELECT MasterDBID, DeviceID FROM djmdContent WHERE rb_local_deleted = 0 LIMIT 1",
        ).use { stmt ->
            val rs = stmt.executeQuery()
            if (rs.next()) {
                masterDbId = rs.getString("MasterDBID")?.takeIf { it.isNotBlank() }
                deviceId = rs.getString("DeviceID")?.takeIf { it.isNotBlank() }
            }
        }

        // Each id falls back to the property table, then to the device table.
        val propertyIds = readPropertyIds(connection)
        val deviceIds = readDeviceIds(connection)
        cachedUrl = masterDbId ?: propertyIds.first ?: deviceIds.first
        cachedId = deviceId ?: propertyIds.second ?: deviceIds.second
        return cachedUrl to cachedId
    }

    /**
     * Reads only the first row of djmdProperty. With no row both halves are null, and blank values
     * become null.
     */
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

    /**
     * Here the device ID is the djmdDevice row's own ID column, taken from the first row only.
     */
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

    /**
     * Same drawing rule as newPlaylistId, checked against djmdContent.
     */
    private fun newContentId(connection: Connection): String {
        var id: String
        do {
            id = (Random.nextInt() and 0x7FFFFFFF).toString()
        } while (contentExists(connection, id))
        return id
    }

    /**
     * fileType is the platform code RekordboxStreamingUri gives for the parsed URI, or null.
     * releaseYear stays null, so insertContent2 writes 0, and extInfo is a real null.
     */
    private fun createDefaultRecord(folderPath: String): LocalFileDefaults = LocalFileDefaults(
        bitRate = 0,
        bitDepth = 0,
        fileType = RekordboxStreamingUri.parse(folderPath)?.platform?.let { RekordboxStreamingUri.getPlatformCode(it) },
        fileSize = 0L,
        sampleRate = 0,
        releaseYear = null,
        dateCreated = "",
        contentLink = 14,
        extInfo = null,
        deliveryControl = "on",
    )

    /**
     * Values from the request win; the file is only read where they are missing. A failed tag read
     * gives an empty map, so releaseYear is null. A failed timestamp read gives a default
     * FileTimestamps. dateCreated uses createdAt, then lastModifiedAt, then the StockDate passed
     * in. A file size of zero or less becomes null. extInfo is the four-letter string "null".
     */
    private fun toLocalFileDefaults(request: RekordboxContentInsert, dateAdded: String): LocalFileDefaults {
        val metadata = runCatching { tagReader(request.folderPath) }.getOrDefault(emptyMap())
        val timestamps = runCatching { fileLoader(request.folderPath) }.getOrDefault(FileTimestamps())
        val fileTime = timestamps.createdAt ?: timestamps.lastModifiedAt
        return LocalFileDefaults(
            bitRate = request.bitRate ?: 0,
            bitDepth = request.bitDepth ?: 0,
            fileType = request.fileType ?: extensionToFormatCode(request.folderPath),
            fileSize = request.fileSize ?: fileSizeReader(request.folderPath).takeIf { it > 0L },
            sampleRate = request.sampleRate ?: 0,
            releaseYear = parseYear(metadata["date"] as? String),
            dateCreated = fileTime?.let { formatDate(it) } ?: dateAdded,
            contentLink = 14,
            extInfo = "null",
            deliveryControl = "on",
        )
    }

    /**
     * Only the text after the last dot counts, lowercased: "Song.FLAC" gives "flac" and 5. A path
     * without a dot gives "" and therefore null, as does any extension not listed.
     */
    private fun extensionToFormatCode(path: String): Int? = when (path.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
        "mp3" -> 1
        "m4a" -> 4
        "flac" -> 5
        "wav" -> 11
        else -> null
    }

    /**
     * Takes the first four characters after trimming and accepts them only if all are digits.
     * "2019-05-01" gives 2019, " 2020" gives 2020, "19" gives null and "20a1" gives null.
     */
    private fun parseYear(value: String?): Int? = value?.trim()?.take(4)?.takeIf { it.length == 4 && it.all(Char::isDigit) }?.toIntOrNull()

    /**
     * Converts through epoch milliseconds and formats the UTC calendar date, so the stored date
     * can differ from the local date near midnight.
     */
    private fun formatDate(instant: Instant): String =
        java.time.Instant.ofEpochMilli(instant.toEpochMilliseconds())
            .atZone(ZoneOffset.UTC)
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))

    /**
     * djmdKey rows are matched and created by ScaleName and get a Seq; all other tables use Name.
     * In live mode the new row is queued and its ID returned before anything is written, and
     * insertContent2 later sends it ahead of the content row. In direct mode a failed insert is
     * logged and gives null rather than an exception.
     */
    private fun findOrInsertByName(
        conn: Connection,
        tableName: String,
        name: String,
        liveQueue: MutableList<RekordboxLiveItem>? = null,
    ): String? {
        val isKey = tableName == "djmdKey"
        val nameColumn = if (isKey) "ScaleName" else "Name"

        // 1. Search for existing
        conn.prepareStatement("SELECT ID FROM $tableName WHERE $nameColumn = ? AND rb_local_deleted = 0 LIMIT 1").use { stmt ->
            stmt.setString(1, name)
            val rs = stmt.executeQuery()
            if (rs.next()) return rs.getString("ID")
        }

        // 2. Not found, create new
        val newId = newRowId(conn, tableName)
        // Despite its name, this holds the current timestamp used for created_at and updated_at;
        // rb_local_usn comes from getMaxUsn.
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

        if (liveQueue != null) {
            liveQueue.add(createLiveRequest(tableName, rowData))
            return newId
        }

        // Runs inside the caller's transaction when insertContent2 has turned auto-commit off, so
        // this insert is committed or rolled back along with the content row.
        return try {
            insertRow(conn, tableName, rowData)
            newId
        } catch (e: SQLException) {
            logger.errorWithThrowable("JdbcRekordboxDataProvider", e) {
                insertFailureMessage(tableName, name, e)
            }
            null
        }
    }

    /**
     * Seq is one past the highest in djmdKey, counting deleted rows; an empty table, whose MAX is
     * NULL and reads as 0, gives 1.
     */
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

    /**
     * Same drawing rule as newContentId, checked against whichever lookup table is passed, with
     * soft-deleted rows counted as taken.
     */
    private fun newRowId(connection: Connection, tableName: String): String {
        var id: String
        do {
            id = (Random.nextInt() and 0x7FFFFFFF).toString()
        } while (rowExists2(connection, tableName, id))
        return id
    }

    /**
     * Runs on the IO dispatcher; any failure is logged and reported as no summary.
     */
    override suspend fun summarize(rootFolderPath: String): RekordboxLibrarySummary? = withContext(Dispatchers.IO) {
        runCatching {
            loadRekordboxLibrary(rootFolderPath)
        }.getOrElse {
            logger.errorWithThrowable("JdbcRekordboxDataProvider", it) {
                "Failed to read Rekordbox library summary for rootFolderPath='$rootFolderPath'"
            }
            null
        }
    }
}
