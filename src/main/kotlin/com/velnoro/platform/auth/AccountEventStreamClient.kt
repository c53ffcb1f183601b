/*
 * Keeps a WebSocket open to the account stream endpoint of the configured environment and
 * republishes the server's messages as AuthEvent values on a shared flow. start collects
 * deviceState with collectLatest, so each new device value cancels the running connection and
 * opens a new one whose query describes that device. runConnection loops: it fetches a token,
 * connects with a bearer header, emits Connected, and passes each text frame through parseEvent.
 * After a close or a failure it waits five seconds and reconnects. The live session is shared with
 * send, which can only queue outgoing text while a connection is open.
 */
package com.velnoro.platform.auth

import com.velnoro.p3.api.auth.AccountEntitlementChangedMessage
import com.velnoro.p3.api.downloads.DownloadJobMessage
import com.velnoro.p3.api.keychain.BrowserSessionChangedMessage
import com.velnoro.p3.api.keychain.PlatformGrantChangedMessage
import com.velnoro.p3.api.playon.PlayOnDeviceDto
import com.velnoro.p3.api.playon.PlayOnDevicesMessage
import com.velnoro.p3.api.playon.PlayOnRelayMessage
import com.velnoro.p3.api.sharedplaylist.SharedPlaylistChangedMessage
import com.velnoro.p3.logging.Logger2
import com.velnoro.platform.tangle.EnvironmentManager
import com.velnoro.platform.tangle.TokenSource
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.http.encodeURLParameter
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.close
import io.ktor.websocket.readText
import io.ktor.websocket.send
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.serialization.json.Json
import kotlin.time.Duration.Companion.seconds

class AccountEventStreamClient(
    private val httpClient: HttpClient,
    private val sessionSettings: EnvironmentManager,
    private val tokenProvider: TokenSource,
    private val scope: CoroutineScope,
    private val logger: Logger2,
    private val deviceState: StateFlow<PlayOnDeviceDto?> = MutableStateFlow(null),
    private val streamPath: String = "/account/stream"
) : AuthEventSource {
    /**
     * tryEmit never suspends. If subscribers fall behind and the 16 buffer slots are full, the
     * event is dropped. With no subscribers at all, events are discarded, since there is no
     * replay.
     */
    private val eventSink = MutableSharedFlow<AuthEvent>(extraBufferCapacity = 16)
    override val events: Flow<AuthEvent> = eventSink.asSharedFlow()

    private var collectJob: Job? = null
    /**
     * Read by send from other threads while runConnection sets and clears it.
     */
    @Volatile
    private var session: WebSocketSession? = null

    override fun start() {
        // Prevents a second collector, which would open a second parallel connection.
        if (collectJob?.isActive == true) {
            return
        }
        // If the environment is not ready, nothing is scheduled and start must be called again
        // later.
        if (!sessionSettings.isReady) {
            return
        }

        // When a new device value arrives, the current runConnection is cancelled, its finally
        // block closes the old socket, and a new connection starts with the new query.
        collectJob = scope.launch {
            deviceState.collectLatest { dto ->
                runConnection(dto)
            }
        }
    }

    override fun stop() {
        // Cancelling the collector cancels the running runConnection, which ends the reconnect
        // loop.
        collectJob?.cancel()
        collectJob = null
    }

    override fun send(message: String): Boolean {
        // Snapshot of the volatile field, so a concurrent clear in runConnection cannot turn into
        // a null dereference here.
        val active = session ?: return false
        // A return of true only means the text was queued. Send failures, such as a socket closing
        // meanwhile, are swallowed.
        scope.launch { runCatching { active.send(message) } }
        return true
    }

    private suspend fun runConnection(dto: PlayOnDeviceDto?) {
        // The loop also ends once the environment stops being ready, and only a later start
        // resumes it.
        while (scope.isActive && sessionSettings.isReady) {
            try {
                val token = tokenProvider.getAccessToken()
                // A null or blank token is retried after the delay without any connection attempt.
                if (token.isNullOrBlank()) {
                    delay(reconnectDelay)
                    continue
                }

                // Turn the HTTP(S) base URL into its WebSocket counterpart
                val url = sessionSettings.url
                    .replaceFirst("https://", "wss://")
                    .replaceFirst("http://", "ws://")
                    .let { "$it$streamPath${buildQuery(dto)}" }

                val wsSession = httpClient.webSocketSession(url) { addAuthHeader(token) }
                session = wsSession
                // Emitted again after every successful reconnect, not only the first.
                eventSink.tryEmit(AuthEvent.Connected)
                try {
                    for (frame in wsSession.incoming) {
                        if (frame is Frame.Text) {
                            parseEvent(frame.readText())?.let { eventSink.tryEmit(it) }
                        } else if (frame is Frame.Close) {
                            // A Close frame ends reading. The same happens when the incoming
                            // channel closes, and in both cases the outer loop reconnects after
                            // the delay.
                            break
                        }
                    }
                } finally {
                    // Cleared before closing so send stops queuing sends on a session that is
                    // going away.
                    session = null
                    wsSession.close()
                }
            } catch (t: Throwable) {
                // The failure is logged as a warning rather than rethrown, so the loop keeps
                // retrying.
                logger.warn("AccountEventStreamClient") { describeFailure(t) }
                refreshIfUnauthorized(t, tokenProvider)
            }
            // Applies after both clean closes and failures, so connection attempts are at least
            // five seconds apart.
            delay(reconnectDelay)
        }
    }

    // Tries each known message shape in turn and keeps the first whose type matches
    fun parseEvent(frameText: String): AuthEvent? {
        // Because unknown keys are ignored, one frame may decode as several shapes. Only the type
        // string decides, so order matters. For example, a play_on_devices frame may decode as a
        // relay message, fail the type check, and fall through.
        val relay = runCatching { json.decodeFromString(PlayOnRelayMessage.serializer(), frameText) }.getOrNull()
        if (relay?.type == "play_on") {
            // A play_on frame without a sender yields null, and later shapes are not tried.
            val from = relay.from ?: return null
            return AuthEvent.PlayOnReceived(from = from, body = relay.body)
        }

        val devices = runCatching { json.decodeFromString(PlayOnDevicesMessage.serializer(), frameText) }.getOrNull()
        if (devices?.type == "play_on_devices") {
            return AuthEvent.PlayOnDevicesChanged(devices = devices.devices)
        }

        val downloadJob = runCatching { json.decodeFromString(DownloadJobMessage.serializer(), frameText) }.getOrNull()
        // A download message with any other type falls through to the remaining shapes.
        if (downloadJob != null) {
            when (downloadJob.type) {
                "download_job_queued" -> return AuthEvent.DownloadJobQueued(downloadJob.deviceId, downloadJob.jobId)
                "download_job_cancelled" -> return AuthEvent.DownloadJobCancelled(downloadJob.deviceId, downloadJob.jobId)
            }
        }

        val grantChanged = runCatching { json.decodeFromString(PlatformGrantChangedMessage.serializer(), frameText) }.getOrNull()
        if (grantChanged?.type == "platform_grant_changed") {
            return AuthEvent.PlatformGrantChanged(
                platform = grantChanged.platform,
                grantVersion = grantChanged.grantVersion,
                status = grantChanged.status
            )
        }

        val browserSessionChanged = runCatching {
            json.decodeFromString(BrowserSessionChangedMessage.serializer(), frameText)
        }.getOrNull()
        if (browserSessionChanged?.type == "browser_session_changed") {
            return AuthEvent.BrowserSessionChanged(browserSessionChanged.revision)
        }

        val sharedPlaylistChanged = runCatching {
            json.decodeFromString(SharedPlaylistChangedMessage.serializer(), frameText)
        }.getOrNull()
        if (sharedPlaylistChanged?.type == "shared_playlist_changed") {
            return AuthEvent.SharedPlaylistChanged(
                playlistId = sharedPlaylistChanged.playlistId,
                version = sharedPlaylistChanged.version
            )
        }

        // This is the last shape, so a frame that fails every decode or type check yields null and
        // is ignored.
        val entitlement = runCatching { json.decodeFromString(AccountEntitlementChangedMessage.serializer(), frameText) }
            .getOrNull()
            ?: return null
        if (entitlement.type != "entitlement_changed") {
            return null
        }
        return AuthEvent.EntitlementChanged(tier = entitlement.tier)
    }

    /**
     * For example, deviceId abc, name My TV and no platform give ?device=abc&name=My%20TV. A null
     * device gives no query at all.
     */
    private fun buildQuery(dto: PlayOnDeviceDto?): String {
        if (dto == null) {
            return ""
        }
        val pairs = buildList {
            add("device" to dto.deviceId)
            dto.name?.let { add("name" to it) }
            dto.platform?.let { add("platform" to it) }
        }
        return pairs.joinToString(prefix = "?", separator = "&") { (key, value) ->
            "$key=${value.encodeURLParameter()}"
        }
    }

    private fun HttpRequestBuilder.addAuthHeader(token: String) {
        header("Authorization", "Bearer $token")
    }

    private fun describeFailure(t: Throwable): String =
        "Account event WebSocket disconnected: ${t::class.simpleName}: ${t.message}"

    private companion object {
        val reconnectDelay = 5.seconds
        /**
         * Lets each message class decode frames that carry fields belonging to other shapes.
         */
        val json = Json { ignoreUnknownKeys = true }
    }
}
