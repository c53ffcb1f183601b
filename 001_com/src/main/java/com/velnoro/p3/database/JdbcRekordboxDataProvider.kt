package com.velnoro.p3.database

import com.velnoro.app.data.file.FileTimestamps
import com.velnoro.p3.logging.Logger
import com.velnoro.platform.rekordbox.RekordboxContentInsert
import com.velnoro.p3.platform.rekordbox.connection.RekordboxDataProvider
import com.velnoro.platform.rekordbox.live.RekordboxLiveUploader
import com.velnoro.platform.rekordbox.live.RekordboxLiveWriter
import java.nio.file.Path
import java.sql.Connection
import java.sql.DriverManager
import java.sql.SQLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Opens a Rekordbox SQLite database over JDBC. File and tag access are passed in as functions, so
 * no file I/O is hard-wired here.
 */
class JdbcRekordboxDataProvider(
    private val liveClient: RekordboxLiveWriter,
    private val settings: Logger = Logger.getDefault(),
    private val tagReader: (String) -> Map<String, Any>,
    private val fileLoader: (String) -> FileTimestamps,
    private val fileSizeReader: (String) -> Long,
    private val trackReader: (String) -> RekordboxAudioFileInfo,
    private val byteReader: (String) -> ByteArray,
    private val fileWriter: (Path, String, ByteArray) -> String,
    private val textReader: (String) -> String
) : RekordboxDataProvider {

    private var connection: Connection? = null
    // Live-write session when Rekordbox is running. While set, the database is opened read-only
    // and writes go through rekordboxAgent.
    private var liveSession: RekordboxLiveUploader? = null

    // Path of the currently connected database
    private var cachedName: String? = null
    private var cachedId: String? = null
    private var cachedLabel: String? = null

    /**
     * Runs on the IO dispatcher because JDBC calls block. Returns false instead of throwing: every
     * exception while connecting or validating is logged and swallowed.
     */
    override suspend fun isPathReadable(path: String): Boolean = withContext(Dispatchers.IO) {
        // Reuse a connection that is still open
        val isConnected = connection?.let { !it.isClosed } == true

        // Any open connection counts as success; the path argument is not compared with the
        // connected database.
        if (isConnected) {
            settings.info("JdbcRekordboxDataProvider") {
                "Database is already connected."
            }
            true
        } else {
            // 1. Look up a live-write session for this database first.
            val uploader = liveClient.openSession(path)
            if (uploader == null) {
                liveClient.handleMissingSession(path)
            }
            val canWrite = uploader != null

            // 2. Connect read-only whenever writes go through the live session.
            val isAlive = try {
                // Read-only exactly when a live session exists, so writes can only go through that
                // session. Without one, the file is opened writable.
                connection = DriverManager.getConnection(
                    RekordboxRows.jdbcUrl(path, readOnly = canWrite)
                )
                // Assigned before validation, so a failed check must undo it in the catch below.
                liveSession = uploader
                cachedName = path

                if (canWrite) {
                    settings.info("JdbcRekordboxDataProvider") {
                        "Successfully connected to SQLite database at $path (read-only; writes go through rekordboxAgent)."
                    }
                } else {
                    settings.info("JdbcRekordboxDataProvider") {
                        "Successfully connected to SQLite database at $path."
                    }
                }

                // A query on sqlite_master proves the file really reads as SQLite. A missing row
                // throws, which sends control to the cleanup path.
                connection?.createStatement().use { stmt ->
                    stmt?.executeQuery("SELECT count(*) as count FROM sqlite_master").use { rs ->
                        if (rs?.next() == true) {
                            settings.info("JdbcRekordboxDataProvider") {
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
                settings.errorWithThrowable(
                    "JdbcRekordboxDataProvider",
                    "DB Connection error for $path: ${e.message}",
                    e
                )
                // Closes and clears the connection and session so the next call starts a fresh
                // attempt and does not reuse a half-opened connection.
                connection?.close()
                connection = null
                liveSession = null
                false
            }
            isAlive
        }
    }

    override suspend fun writeTrack(columns: RekordboxContentInsert): String? = executeWrite("insertContent") {
        insertContent2(columns)
    }

    override suspend fun isTrackInPlaylist(tagId: String, trackId: String): Boolean = executeWrite("addTrackToTag") {
        addTrackToTag2(tagId, trackId)
    }

    override suspend fun addTrackToPlaylist(tagId: String, trackId: String): Boolean = executeWrite("removeTrackFromTag") {
        removeSongFromTag(tagId, trackId)
    }

    override suspend fun removeTrackFromPlaylist(tagId: String, trackId: String): Boolean = executeWrite("addTrackToPlaylist") {
        addTrackToPlaylist2(tagId, trackId)
    }

    override suspend fun setTrackPosition(tagId: String, trackId: String, position: Int?): Boolean = executeWrite("removeTrackFromPlaylist") {
        hasTrackInPlaylist(tagId, trackId, position)
    }

    override suspend fun replaceTrackIds(tagId: String, trackIds: List<String>): Boolean = executeWrite("reorderPlaylistTracks") {
        reorderPlaylist(tagId, trackIds)
    }

    override suspend fun getTrackTitle(name: String): String = executeWrite("createTag") {
        createTag2(name)
    }
}
