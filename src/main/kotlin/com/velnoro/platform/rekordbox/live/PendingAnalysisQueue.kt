package com.velnoro.platform.rekordbox.live

import com.russhwolf.settings.Settings
import com.velnoro.p3.database.RekordboxRows
import com.velnoro.p3.logging.Logger2
import java.sql.DriverManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Remembers the content ids of tracks queued for rekordbox analysis, and
 * writes them to djmdContent once rekordbox is found with its database closed.
 */
class PendingAnalysisQueue(
    private val settings: Settings,
    private val stateSource: RekordboxAgentDetector,
    private val logger: Logger2
) {
    /**
     * Held across the read and the remove in flush, so an id enqueued meanwhile cannot be erased
     * unwritten.
     */
    private val mutex = Mutex()

    /**
     * A missing key gives an empty set. Blank entries are dropped, so stray commas add no ids.
     */
    fun loadPendingIds(): Set<String> =
        settings.getStringOrNull("rekordbox.liveWrite.pendingAnalysisContentIds")
            ?.split(',')
            ?.filter { it.isNotBlank() }
            ?.toSet()
            .orEmpty()

    suspend fun enqueue(contentId: String) = mutex.withLock {
        // Set union, so enqueuing an id twice stores it once.
        val updated = loadPendingIds() + contentId
        settings.putString("rekordbox.liveWrite.pendingAnalysisContentIds", updated.joinToString(","))
    }

    /**
     * Writes the pending requests now if the database is closed; does nothing
     * (and forgets nothing) otherwise. Returns the number of tracks written.
     */
    suspend fun flush(dbPath: String): Int = mutex.withLock {
        val pending = loadPendingIds()
        // An empty set would produce "IN ()", which is invalid SQL.
        if (pending.isEmpty() || dbPath.isBlank()) return@withLock 0
        // Ids stay stored while rekordbox holds the database, for a later flush.
        if (stateSource.detect() !is ConnectionState.Closed) return@withLock 0

        // A failed write leaves the stored ids untouched, so the next flush retries them.
        val written = runCatching { writeToDatabase(dbPath, pending) }
            .onFailure { e -> logger.warn("RekordboxPendingAnalysis") { describeFailure(pending, e) } }
            .getOrNull() ?: return@withLock 0

        // Clears every pending id, including those the WHERE clause skipped.
        settings.remove("rekordbox.liveWrite.pendingAnalysisContentIds")
        logger.info("RekordboxPendingAnalysis") { describeQueued(written) }
        written
    }

    /**
     * The WHERE clause limits the update to unanalysed, undeleted rows that
     * still have rb_local_synced = 1.
     */
    private suspend fun writeToDatabase(dbPath: String, contentIds: Set<String>): Int =
        withContext(Dispatchers.IO) {
            DriverManager.getConnection(RekordboxRows.jdbcUrl(dbPath, readonly = false)).use { conn ->
                conn.prepareStatement(
                    "UPDATE djmdContent SET rb_local_synced = 0 " +
                        "WHERE ID IN (${contentIds.joinToString(",") { "?" }}) " +
                        "AND Analysed = 0 AND rb_local_deleted = 0 AND rb_local_synced = 1"
                ).use { sql ->
                    contentIds.forEachIndexed { i, id -> sql.setString(i + 1, id) }
                    // Counts only the rows actually changed, so this can be less than the number
                    // of pending ids.
                    sql.executeUpdate()
                }
            }
        }

    private fun describeFailure(contentIds: Set<String>, e: Throwable): String =
        "Could not queue ${contentIds.size} tracks for rekordbox analysis: ${e.message}"

    private fun describeQueued(count: Int): String =
        "Queued $count tracks for analysis on rekordbox's next start"
}
