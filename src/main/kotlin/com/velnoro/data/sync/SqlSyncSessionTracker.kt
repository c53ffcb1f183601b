package com.velnoro.data.sync

import com.velnoro.p3.data.room.daos.SyncSessionDao
import com.velnoro.p3.data.room.entities.SyncSessionEntity
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.app.domain.sync.InterruptedSessionProgress
import com.velnoro.app.domain.sync.SyncStore
import com.velnoro.p3.logging.Logger2
import com.velnoro.platform.spotify.api.AuthApiUtils
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * SQL-backed sync progress store using Room.
 *
 * Tracks sync progress per-source in session rows whose completed tag IDs and
 * completed link group IDs are stored as JSON lists.
 *
 * All methods are suspending for use in coroutine contexts.
 */
class SqlSyncSessionTracker(
    private val sessionDao: SyncSessionDao,
    private val logger: Logger2 = Logger2.getInstance(),
) : SyncStore {

    private val json = Json { ignoreUnknownKeys = true }

    /** Mutex for thread-safe access to per-session progress state. */
    private val mutex = Mutex()

    /**
     * Cache of per-session progress state loaded from / written to JSON columns.
     * Key = sessionId. Lazily populated from DB on first access.
     */
    private val activeSessions = mutableMapOf<Long, SessionProgress>()

    /**
     * Marks any IN_PROGRESS sessions as INTERRUPTED and clears the in-memory cache.
     */
    override suspend fun clearAll() {
        // The DB is updated first; clearing the cache afterwards makes the next progress call for
        // any session reload its row.
        sessionDao.markAllInProgressAsInterrupted(AuthApiUtils.nowMillis())
        mutex.withLock {
            activeSessions.clear()
        }
        logger.info("SqlSyncSessionTracker") { "Marked all stale IN_PROGRESS sessions as INTERRUPTED" }
    }

    /**
     * Adds a new sync session record and returns its ID.
     * Any existing INTERRUPTED or COMPLETED sessions for the source are deleted.
     *
     * @param source The source entity being synced.
     * @param totalTagCount The total tag count at start of sync.
     * @return The newly created session ID.
     */
    override suspend fun addSyncRecord(source: Source, totalTagCount: Int): Long {
        // Delete any existing INTERRUPTED or COMPLETED sessions for this source
        sessionDao.deleteInterruptedSessions(source.id)
        sessionDao.deleteCompletedSessions(source.id)

        val now = AuthApiUtils.nowMillis()
        val entity = SyncSessionEntity(
            sourceId = source.id,
            completedTagIds = "[]",
            completedLinkGroupIds = "[]",
            totalTagCount = totalTagCount,
            startedAt = now,
            lastUpdatedAt = now,
            status = "IN_PROGRESS",
        )
        val sessionId = sessionDao.insert(entity)
        mutex.withLock {
            // Empty sets match the "[]" columns just inserted, so the first progress update needs
            // no DB read.
            activeSessions[sessionId] = SessionProgress(LinkedHashSet(), LinkedHashSet())
        }
        return sessionId
    }

    /**
     * Raises the total tag count at source for a given session.
     *
     * @param sessionId The session ID.
     * @param count The true total from the source.
     */
    override suspend fun updateSyncState(sessionId: Long, count: Int) {
        sessionDao.raiseTotalTagCount(sessionId, count, AuthApiUtils.nowMillis())
    }

    /**
     * Marks a tag as completed for a given session.
     *
     * @param sessionId The session ID.
     * @param tagId The tag identifier.
     */
    override suspend fun updateTagIdAtSource(sessionId: Long, tagId: String) {
        modifySessionProgress(sessionId) { completedTagIds.add(tagId) }
    }

    /**
     * Marks a link group as completed for a given session.
     *
     * @param sessionId The session ID.
     * @param linkGroupId The link group ID.
     */
    override suspend fun updatePlaylistId(sessionId: Long, linkGroupId: Long) {
        modifySessionProgress(sessionId) { completedLinkGroupIds.add(linkGroupId) }
    }

    /**
     * Updates the session progress via a block that modifies the in-memory state.
     * If the block reports a change, the updated state is flushed to the session row.
     */
    private suspend fun modifySessionProgress(sessionId: Long, block: SessionProgress.() -> Boolean) {
        mutex.withLock {
            // A cache miss reloads the row from the DB. If the row no longer exists, the update is
            // silently dropped and nothing is written.
            val progress = activeSessions[sessionId] ?: loadSessionProgress(sessionId) ?: return
            // The block returns the result of Set.add, so a duplicate ID reports false and skips
            // the DB write.
            val modified = progress.block()
            if (modified) {
                // Both full lists are rewritten on every change. LinkedHashSet keeps insertion
                // order, so the JSON lists record completion order.
                val updatedTags = json.encodeToString(progress.completedTagIds.toList())
                val updatedLinkGroups = json.encodeToString(progress.completedLinkGroupIds.toList())
                sessionDao.updateProgress(
                    sessionId = sessionId,
                    completedTagIds = updatedTags,
                    completedLinkGroupIds = updatedLinkGroups,
                    now = AuthApiUtils.nowMillis(),
                )
            }
        }
    }

    /**
     * Loads the progress state for a session from the DB into the in-memory cache.
     */
    private suspend fun loadSessionProgress(sessionId: Long): SessionProgress? {
        // Writes to activeSessions without locking, so callers must already hold the mutex;
        // modifySessionProgress calls it inside withLock.
        val session = sessionDao.getSessionById(sessionId) ?: return null
        val progress = SessionProgress(
            completedTagIds = LinkedHashSet(parseStringSet(session.completedTagIds)),
            completedLinkGroupIds = LinkedHashSet(parseLongSet(session.completedLinkGroupIds)),
        )
        activeSessions[sessionId] = progress
        return progress
    }

    /**
     * Evicts a session's progress state from the in-memory cache.
     */
    private suspend fun evictSessionProgress(sessionId: Long) {
        // Takes the lock on its own because callers run DB updates outside the mutex.
        mutex.withLock { activeSessions.remove(sessionId) }
    }

    /**
     * Marks a session as COMPLETED, then deletes the session row and evicts
     * its cached progress.
     *
     * @param sessionId The session ID.
     */
    override suspend fun markDeleted(sessionId: Long) {
        // Update status to COMPLETED before deleting
        sessionDao.updateStatus(sessionId, "COMPLETED", AuthApiUtils.nowMillis())
        // Delete the session row
        sessionDao.delete(sessionId)
        // The row is already gone, so later progress calls for this ID find nothing to load and
        // are ignored.
        evictSessionProgress(sessionId)
    }

    /**
     * Marks a session as INTERRUPTED and evicts its cached progress.
     */
    override suspend fun removeById(sessionId: Long) {
        sessionDao.updateStatus(sessionId, "INTERRUPTED", AuthApiUtils.nowMillis())
        // The row is kept, so a later progress call for this ID reloads it from the DB and keeps
        // writing to it.
        evictSessionProgress(sessionId)
    }

    /**
     * Marks the active session for a source, if any, as INTERRUPTED.
     */
    override suspend fun clearSource(source: Source) {
        val active = sessionDao.getActiveSession(source.id) ?: return
        // Reuses removeById so the cached progress for that session is evicted too.
        removeById(active.sessionId)
    }

    /**
     * Checks if there's an INTERRUPTED sync record for this source.
     */
    override suspend fun hasSyncingList(source: Source): Boolean {
        return sessionDao.hasInterruptedSession(source.id)
    }

    /**
     * Returns a read-only snapshot of the latest INTERRUPTED session for a source.
     */
    override suspend fun loadSnapshot(source: Source): InterruptedSessionProgress? {
        // Reads straight from the DB, not the cache, so it shows only progress that has already
        // been flushed.
        val session = sessionDao.getInterruptedSession(source.id) ?: return null
        return InterruptedSessionProgress(
            sessionId = session.sessionId,
            completedTagIds = parseStringSet(session.completedTagIds),
            completedLinkGroupIds = parseLongSet(session.completedLinkGroupIds),
            totalTagCount = session.totalTagCount,
            startedAt = session.startedAt,
        )
    }

    // -----------------------------------------------------------------------------------------
    // JSON parsing helpers
    // -----------------------------------------------------------------------------------------

    private fun parseStringSet(json: String): Set<String> {
        return try {
            // Malformed JSON yields an empty set instead of throwing, so a corrupt column loses
            // its progress. Repeated IDs in the list collapse into one entry.
            this.json.decodeFromString<List<String>>(json).toSet()
        } catch (_: Exception) {
            logger.warn("SqlSyncSessionTracker") { "Failed to parse string list: $json" }
            emptySet()
        }
    }

    private fun parseLongSet(json: String): Set<Long> {
        return try {
            this.json.decodeFromString<List<Long>>(json).toSet()
        } catch (_: Exception) {
            logger.warn("SqlSyncSessionTracker") { "Failed to parse long list: $json" }
            emptySet()
        }
    }

    /**
     * In-memory cache of sync progress for a single session.
     */
    private class SessionProgress(
        val completedTagIds: LinkedHashSet<String>,
        val completedLinkGroupIds: LinkedHashSet<Long>,
    )
}
