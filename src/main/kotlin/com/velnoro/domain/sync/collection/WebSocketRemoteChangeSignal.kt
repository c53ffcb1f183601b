/*
 * Keeps a WebSocket open to the configured server and turns its text frames into collection update
 * hints for subscribers. onStart launches one reconnect loop in the given scope, and onStop
 * cancels it. The loop gets an access token, opens the stream, emits each parsed hint on a shared
 * flow, and retries after five seconds whenever the session ends or fails.
 */
package com.velnoro.domain.sync.collection

import com.velnoro.p3.logging.Logger2
import com.velnoro.platform.auth.refreshIfUnauthorized
import com.velnoro.platform.tangle.EnvironmentManager
import com.velnoro.platform.tangle.TokenSource
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class WebSocketRemoteChangeSignal(
    private val httpClient: HttpClient,
    private val serverConfig: EnvironmentManager,
    private val tokenSource: TokenSource,
    private val scope: CoroutineScope,
    private val errorHandler: Logger2
) : CollectionUpdateFeed {

    @Serializable
    private data class CollectionSyncHintMessage(
        val type: String,
        val highestServerSeq: Long
    )

    /**
     * tryEmit never suspends: with no subscribers the hint is dropped, and once 64 hints are
     * buffered for a slow subscriber further hints are dropped too.
     */
    private val changes = MutableSharedFlow<CollectionUpdate>(extraBufferCapacity = 64)
    val changeFlow: SharedFlow<CollectionUpdate> = changes.asSharedFlow()

    private var syncJob: Job? = null

    override fun observeUpdates(): Flow<CollectionUpdate> = changeFlow

    override fun onStart() {
        // A loop that ended because the config stopped being ready leaves an inactive job, so a
        // later onStart can start a new one.
        if (syncJob?.isActive == true || !serverConfig.isReady) return
        syncJob = scope.launch { runSyncLoop() }
    }

    override fun onStop() {
        syncJob?.cancel()
        syncJob = null
    }

    private suspend fun runSyncLoop() {
        // Ends the loop for good once the config is no longer ready, and only onStart restarts it.
        while (scope.isActive && serverConfig.isReady) {
            try {
                val token = tokenSource.getAccessToken()
                if (token.isNullOrBlank()) {
                    delay(reconnectDelay)
                    continue
                }
                val url = serverConfig.url
                    .replaceFirst("https://", "wss://")
                    .replaceFirst("http://", "ws://") + "/collection-sync/stream"
                val session = httpClient.webSocketSession(url) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
                try {
                    for (frame in session.incoming) {
                        when (frame) {
                            is Frame.Text -> parseHint(frame.readText())?.let { changes.tryEmit(it) }
                            is Frame.Close -> break
                            else -> Unit
                        }
                    }
                } finally {
                    // Runs on a server close, a dropped connection or cancellation, so no session
                    // outlives its iteration.
                    session.close()
                }
            } catch (e: Throwable) {
                // Any failure, including a failed connect or token fetch, is passed to
                // refreshIfUnauthorized, and the loop then waits and retries.
                refreshIfUnauthorized(e, tokenSource)
            }
            delay(reconnectDelay)
        }
    }

    private fun parseHint(text: String): CollectionUpdate.Hint? {
        // Malformed JSON or a missing field yields null, while unknown keys are ignored.
        val message = runCatching { hintJson.decodeFromString<CollectionSyncHintMessage>(text) }.getOrNull()
            ?: return null
        if (message.type != "hint") return null
        return CollectionUpdate.Hint(message.highestServerSeq)
    }

    private companion object {
        private val reconnectDelay = 5.seconds
        private val hintJson = Json { ignoreUnknownKeys = true }
    }
}
