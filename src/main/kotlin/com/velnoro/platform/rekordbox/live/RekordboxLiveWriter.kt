package com.velnoro.platform.rekordbox.live

import com.velnoro.p3.logging.Logger2

/**
 * Sends Rekordbox database writes through the running rekordboxAgent (macOS only), so the database
 * is never written while Rekordbox holds it open.
 *
 * A session is opened only when live write is enabled in [settings] and the agent serves the same
 * database file. Without one, the caller writes the file directly. [authToken] gives the bearer
 * token for the agent's local-sync API; without a token every write fails with
 * [RekordboxWriteException].
 */
class RekordboxLiveWriter(
    private val detector: RekordboxAgentDetector,
    private val client: RekordboxLiveClient,
    private val settings: LiveWriteSettings?,
    private val logger: Logger2,
    private val authToken: (RekordboxAgentInfo) -> String? = { null },
    private val maxPayloadBytes: Int = 256 * 1024,
) {
    private val confirmedIds = LinkedHashSet<String>()
    private var lastFailure: String? = null

    /** Returns an uploader aimed at the agent serving [path], or null to write the file directly. */
    suspend fun openSession(path: String): RekordboxLiveUploader? {
        if (settings?.isLiveWriteEnabled() != true) return null
        val state = detector.detect() as? ConnectionState.Open ?: return null
        val info = state.connection ?: return null
        if (!isSamePath(info.dbPath, path)) return null
        if (!client.hello(info)) return null
        return RekordboxLiveUploader(this, info)
    }

    suspend fun isAlive(session: RekordboxLiveUploader): Boolean = client.hello(session.uploadTarget)

    fun handleMissingSession(path: String) {
        val state = detector.detect()
        if (state is ConnectionState.Open) {
            logger.warn("RekordboxLiveWriter") { "Rekordbox holds $path open but no live-write session is available" }
        }
    }

    fun recordFailure(message: String, agentPid: Long?) {
        lastFailure = message
        logger.warn("RekordboxLiveWriter") { "Live write failed (agent pid $agentPid): $message" }
    }

    fun confirmWrite(id: String) {
        synchronized(confirmedIds) { confirmedIds += id }
    }

    /** Submits [items] to [target] in one sync session, chunked by payload size. */
    suspend fun write(target: RekordboxAgentInfo, items: List<RekordboxLiveItem>) {
        if (items.isEmpty()) return
        val token = authToken(target) ?: throw RekordboxWriteException("No rekordboxAgent token")
        val syncToken = when (val state = client.prepareSync(target, token)) {
            is LiveState.Ready -> state.syncToken
            LiveState.Unauthorized -> throw RekordboxWriteException("rekordboxAgent refused the token")
            is LiveState.Failed -> throw RekordboxWriteException(
                "rekordboxAgent prepare failed (HTTP ${state.status}): ${state.body.take(300)}"
            )
        }
        var wrote = false
        try {
            for (chunk in RekordboxLiveJson.chunkByLength(items, maxPayloadBytes)) {
                client.mutateItems(target, syncToken, RekordboxLiveJson.toJsonPayload(chunk))
                wrote = true
            }
        } catch (e: RekordboxWriteException) {
            throw RekordboxWriteException(e.message ?: "live write failed", e, wroteSomething = wrote)
        } finally {
            runCatching { client.closeSync(target, syncToken) }
        }
    }
}
