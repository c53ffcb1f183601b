package com.velnoro.p3.database

import com.velnoro.app.data.file.FileTimestamps
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.platform.rekordbox.connection.RekordboxDataProvider
import com.velnoro.platform.rekordbox.live.RekordboxLiveUploader
import com.velnoro.platform.rekordbox.live.RekordboxLiveWriter
import com.velnoro.platform.rekordbox.live.RekordboxWriteException
import java.nio.file.Path
import java.sql.DriverManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class JdbcRekordboxDataProvider(
    private val liveClient: RekordboxLiveUploader,
    private val settings: Logger2,
    private val trackReader: (String) -> Map<String, Any?>,
    private val fileLoader: (String) -> FileTimestamps?,
    private val tagReader: (String) -> RekordboxLookup,
    private val fileWriter: (Path, String, ByteArray) -> String
) : RekordboxDataProvider {
    private var liveSession: RekordboxLiveWriter? = null

    override suspend fun deletePlaylist(playlistName: String): Boolean = executeWrite("deletePlaylist") {
        deletePlaylistRecord(playlistName)
    }

    override suspend fun deleteTag(tagName: String): Boolean = executeWrite("deleteTag") {
        deleteTagRecord(tagName)
    }

    override suspend fun createPlaylist(playlistName: String): String = executeWrite("createPlaylist") {
        createPlaylistRecord(playlistName)
    }

    override suspend fun renamePlaylist(oldName: String, newName: String): Boolean = executeWrite("renamePlaylist") {
        renamePlaylistRecord(oldName, newName)
    }

    override suspend fun renameTag(oldName: String, newName: String): Boolean = executeWrite("renameTag") {
        renameTagRecord(oldName, newName)
    }

    // Without a live session the write runs once; with one, a failed live write
    // is reported, the database reconnected and the write retried once.
    private suspend fun <T> executeWrite(operation: String, block: suspend () -> T): T {
        if (liveSession == null) {
            return block()
        }
        try {
            return block()
        } catch (e: RekordboxWriteException) {
            settings.warn("JdbcRekordboxDataProvider") { liveWriteFailureMessage(operation, e) }
            // A null pid is passed when no upload target is set.
            liveClient.recordFailure(e.message ?: "live write failed", liveSession?.uploadTarget?.agentPid)
            reconnect()
            // The retry sits outside the try, so a second failure reaches the caller and no
            // further retry is made.
            return block()
        }
    }

    private suspend fun reconnect() = withContext(Dispatchers.IO) {
        // With no master database path this throws, and the failed write is never retried.
        val path = getMasterDbPath() ?: error("Database not connected. Call connect() first.")
        // Cleared before reopening, so once a live write has failed, every later write runs once
        // with no retry.
        liveSession = null
        // A failing close is ignored so that the connection is still reopened.
        runCatching { connection?.close() }
        connection = DriverManager.getConnection(RekordboxRows.jdbcUrl(path, writable = false))
    }

}
