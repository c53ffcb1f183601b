/*
 * Runs a loopback OAuth callback server for each port and keeps at most one pending sign-in per
 * server, passing each callback query to that sign-in or, when none is pending, to registered
 * platform handlers. runAuthentication calls ensureServerRunning, which creates the server once
 * per port, checks that the port is free, starts it and polls until it accepts connections. It
 * then installs a PendingAuth with a 120-second timeout job. The callback route, the timeout job
 * and the cancel functions each claim the pending sign-in by clearing the shared AtomicReference,
 * so only one of them acts on it. The file also opens URLs, makes random verifiers and serves a
 * separate HTML page on a free port.
 */
package com.velnoro.platform.spotify.api

import com.velnoro.p3.logging.Logger2
import com.velnoro.music.platform.DesktopShell
import com.velnoro.platform.auth.AuthErrors
import com.velnoro.platform.auth.AuthPages
import com.velnoro.platform.auth.OAuthPlatform
import com.velnoro.platform.auth.TokenStore
import com.velnoro.p3.platform.deeplink.DesktopDeepLink
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.cio.CIO
import io.ktor.server.cio.CIOApplicationEngine
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.http.content.staticResources
import io.ktor.server.request.queryString
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The local OAuth callback server, browser hand-off and small helpers of the sign-in flows. */
object AuthApiUtils {
    /**
     * When set, logMessage hands its text to this function and no browser is opened; when null,
     * the text is opened as a URL through DesktopShell.
     */
    var outputSink: ((String) -> Unit)? = null
    /**
     * These handlers are consulted only by callbacks that arrive while no sign-in is pending.
     * Iteration order of ConcurrentHashMap is unspecified, so if two handlers would both accept
     * the same pair, which platform wins is not fixed.
     */
    private val platformHandlers = ConcurrentHashMap<OAuthPlatform, suspend (String, String) -> Boolean>()

    fun placeholderToken(): String? = null

    /**
     * One PortServer per port; ensureServerRunning uses putIfAbsent so concurrent starts on one
     * port end up sharing a single entry.
     */
    private val serverHandles = ConcurrentHashMap<Int, PortServer>()

    fun newUuid(): String = UUID.randomUUID().toString()

    private val logger: Logger2 get() = Logger2.getInstance()

    fun appName(): String = "tangle"

    /**
     * The message is treated as a URL. A failed open is only logged as a warning, and the caller
     * is not told.
     */
    fun logMessage(message: String) {
        // A bound sink receives the message instead of the browser being opened.
        outputSink?.let { sink ->
            sink(message)
            return
        }
        if (!DesktopShell.openUrl(message)) {
            logger.warn("AuthApiUtils") { "Failed to open browser for $message" }
        }
    }

    /**
     * A null handler removes the platform's registration, and a non-null one replaces any earlier
     * handler for that platform.
     */
    fun registerHandler(platform: OAuthPlatform, handler: (suspend (String, String) -> Boolean)?) {
        if (handler == null) {
            platformHandlers.remove(platform)
        } else {
            platformHandlers[platform] = handler
        }
    }

    /**
     * Returns the [OAuthPlatform] whose registered handler claims the token and verifier,
     * or null when both are not present or no handler claims them.
     */
    private suspend fun findHandlingPlatform(token: String?, verifier: String?): OAuthPlatform? {
        // Both values must be non-blank, so a callback carrying only oauth_token is never offered
        // to a handler.
        if (token.isNullOrBlank() || verifier.isNullOrBlank()) return null
        for ((platform, handler) in platformHandlers) {
            if (handler(token, verifier)) {
                return platform
            }
        }
        return null
    }

    /**
     * Binds a ServerSocket on the port and closes it at once, so the answer reflects only the
     * moment of the check.
     */
    fun isPortAvailable(port: Int): Boolean = try {
        ServerSocket(port).use { true }
    } catch (e: IOException) {
        false
    }

    /**
     * Idempotently creates and starts a [PortServer] bound to [port].
     * If a server for the port already exists returns the existing handle.
     */
    private suspend fun ensureServerRunning(port: Int): PortServer {
        // Fast path: a port that already has a server gets it back without another availability
        // check.
        serverHandles[port]?.let { return it }

        // The probe binds a socket, which blocks, so it runs on the IO dispatcher.
        val portAvailable = withContext(Dispatchers.IO) { isPortAvailable(port) }
        if (!portAvailable) {
            throw PortInUseException(port)
        }

        // Shared by the routes below and by runAuthentication through PortServer; getAndSet(null)
        // is how each consumer claims the pending sign-in.
        val pendingAuth = AtomicReference<PendingAuth?>(null)
        val innerServer = embeddedServer(CIO, port = port, host = "127.0.0.1") {
            routing {
                // Serves the classpath folder "drawable" under the /drawable path.
                staticResources("/drawable", "drawable")

                get("/open") {
                    // The /open route defers focus through DesktopDeepLink and answers 204 with no
                    // body.
                    DesktopDeepLink.deferFocus()
                    call.respond(HttpStatusCode.NoContent)
                }

                get("/callback") {
                    val platformToken = call.parameters["oauth_token"]
                    val platformVerifier = call.parameters["oauth_verifier"]
                    // Claiming atomically stops a timeout or a second callback arriving at the
                    // same moment from also using this sign-in.
                    val pending = pendingAuth.getAndSet(null)
                    if (pending == null) {
                        // Nothing in flight: a registered handler may still claim the token.
                        val handlingPlatform = findHandlingPlatform(platformToken, platformVerifier)
                        if (handlingPlatform != null) {
                            call.respondText(AuthPages.renderSuccessPage(handlingPlatform), contentType = ContentType.Text.Html)
                            return@get
                        }
                        val oauthError = call.parameters["error"]
                        val oauthErrorDescription = call.parameters["error_description"]
                        // An explicit error parameter wins. Otherwise a present oauth_token
                        // selects the first wording, and any other query gets the generic one.
                        val message = when {
                            oauthError != null -> AuthErrors.errorMessage(oauthError, oauthErrorDescription)
                            platformToken != null ->
                                "No authentication in progress. Return to Tangle and click \"Login to Discogs\" again."
                            else ->
                                "No authentication in progress. Return to Tangle and try connecting again."
                        }
                        call.respondText(
                            AuthPages.renderErrorPage(OAuthPlatform.Tangle, message),
                            contentType = ContentType.Text.Html,
                        )
                        return@get
                    }
                    // Cancelling the timeout stops it from reporting a timeout after this callback
                    // has taken the sign-in.
                    pending.timeoutJob?.cancel()

                    val token = call.parameters["accessToken"]
                    val grantCode = call.parameters["code"]
                    val oauthError = call.parameters["error"]
                    // A platform that stored the state of its authorize URL gets its code taken only with that state.
                    val expectedState = TokenStore.token(pending.platform)
                    // Example: with stored state "abc", state=abc matches, while a missing or
                    // different state does not; when the platform stored no state, every callback
                    // matches.
                    val stateMatches = expectedState == null || call.parameters["state"] == expectedState

                    // An access token sent straight to the callback is handed on with the full query string.
                    if (token != null && pending.platform == OAuthPlatform.Tangle) {
                        val fullQueryString = call.request.queryString()
                        call.respondText(
                            AuthPages.renderSuccessPage(pending.platform),
                            contentType = ContentType.Text.Html,
                        )
                        // onCode runs after the success page has been sent, so the browser is not
                        // kept waiting. Its failures reach onError, and CancellationException is
                        // rethrown so that cancelling the scope still propagates.
                        backgroundScope.launch {
                            try {
                                pending.onCode(fullQueryString)
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                logger.errorWithThrowable(
                                    "AuthApiUtils",
                                    "onCode failed on port $port: ${e.message}",
                                    e
                                )
                                pending.onError("Authentication failed: ${e.message}")
                            }
                        }
                        return@get
                    }

                    // A code is preferred over oauth_verifier, and both are dropped on a state
                    // mismatch. For example, code=xyz with a wrong state gives null and leads to
                    // the error branch.
                    val credential = (grantCode ?: platformVerifier)?.takeIf { stateMatches }
                    if (credential != null) {
                        call.respondText(
                            AuthPages.renderSuccessPage(pending.platform),
                            contentType = ContentType.Text.Html,
                        )
                        backgroundScope.launch {
                            try {
                                pending.onCode(credential)
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                logger.errorWithThrowable(
                                    "AuthApiUtils",
                                    "onCode failed on port $port: ${e.message}",
                                    e
                                )
                                pending.onError("Token exchange failed: ${e.message}")
                            }
                        }
                    } else {
                        // An explicit error parameter is used as given. Otherwise the code is
                        // unknown_error when the state matched but no credential came, and
                        // invalid_request when the state did not match.
                        val errorCode = oauthError ?: if (stateMatches) "unknown_error" else "invalid_request"
                        val errorDescription = call.parameters["error_description"]
                        val errorMessage = AuthErrors.errorMessage(errorCode, errorDescription, pending.platform)
                        call.respondText(
                            AuthPages.renderErrorPage(pending.platform, errorMessage),
                            contentType = ContentType.Text.Html,
                        )
                        // Unlike onCode, onError is called inline on the request coroutine.
                        pending.onError(errorMessage)
                    }
                }
            }
        }
        val server = PortServer(innerServer, pendingAuth)
        val previous = serverHandles.putIfAbsent(port, server)
        // Another caller registered a server for this port in the meantime; that one is returned,
        // and the engine built here is never started.
        if (previous != null) {
            return previous
        }
        // The engine starts without blocking, and readiness is then confirmed by polling.
        innerServer.start(wait = false)
        waitForServerReady(port)
        logger.info("AuthApiUtils") { "OAuth callback server started on port $port" }
        return server
    }

    /**
     * Tries a TCP connect with a 100 ms timeout, then waits 50 ms after each failure, for up to
     * 120 s. If the deadline passes it only warns, and the caller continues.
     */
    private suspend fun waitForServerReady(port: Int) {
        val deadline = System.currentTimeMillis() + 120_000L
        while (System.currentTimeMillis() < deadline) {
            try {
                withContext(Dispatchers.IO) {
                    Socket().use { socket ->
                        socket.connect(InetSocketAddress("127.0.0.1", port), 100)
                    }
                }
                return
            } catch (e: Exception) {
                delay(50)
            }
        }
        logger.warn("AuthApiUtils") {
            "Server readiness check timed out on port $port — proceeding anyway"
        }
    }

    suspend fun runAuthentication(
        port: Int,
        platform: OAuthPlatform,
        onCode: suspend (String) -> Unit,
        onError: (String) -> Unit,
    ) {
        // A busy port is reported through onError with portBusyMessage, and no pending sign-in is
        // installed.
        val server = try {
            ensureServerRunning(port)
        } catch (e: PortInUseException) {
            logger.warn("AuthApiUtils") {
                "OAuth callback port ${e.port} is in use by another app"
            }
            onError(portBusyMessage(e.port))
            return
        }
        // An earlier sign-in on this port is replaced: its timeout is cancelled, and its onError
        // is not called.
        server.pendingAuth.getAndSet(null)?.timeoutJob?.cancel()
        val newPending = PendingAuth(
            platform,
            onCode,
            onError,
            backgroundScope.launch {
                delay(120_000L)
                val timedOut = server.pendingAuth.getAndSet(null)
                if (timedOut != null) {
                    timedOut.onError("Authentication timed out after 120 seconds")
                }
            },
        )
        // Set only after the job has been launched; the job's 120 s delay keeps it from reading
        // the reference before this line runs.
        server.pendingAuth.set(newPending)
    }

    fun portBusyMessage(port: Int): String =
        "Another app is using port $port, which sign-in needs (often another Tangle window). Quit it, then try again."

    /**
     * Drops the pending sign-in on this port without calling its onError.
     */
    fun cancelPendingAuth(port: Int) {
        val server = serverHandles[port] ?: return
        val pending = server.pendingAuth.getAndSet(null)
        pending?.timeoutJob?.cancel()
    }

    /**
     * Clears the pending sign-in only when it belongs to requestingPlatform.
     */
    fun cancelForPlatform(port: Int, requestingPlatform: OAuthPlatform) {
        val server = serverHandles[port] ?: return
        val pending = server.pendingAuth.get() ?: return
        if (pending.platform != requestingPlatform) return
        // compareAndSet removes only the sign-in checked above, so a newer one installed in
        // between is left in place.
        if (server.pendingAuth.compareAndSet(pending, null)) {
            pending.timeoutJob?.cancel()
        }
    }

    /**
     * SupervisorJob keeps one failed onCode or timeout job from cancelling the other launched
     * jobs.
     */
    private val backgroundScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    fun nowMillis(): Long = System.currentTimeMillis()

    /**
     * The 64 random bytes encode to 86 URL-safe characters without padding: 63 bytes give 84
     * characters and the last byte gives 2.
     */
    fun randomVerifier(): String {
        val random = SecureRandom()
        val bytes = ByteArray(64)
        random.nextBytes(bytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    /**
     * Same URL-safe, unpadded encoding; for example, 32 bytes give 43 characters.
     */
    fun encodeBase64Url(bytes: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    /**
     * Only one server is ever started, and later calls reuse it.
     */
    private var videoServer: EmbeddedServer<CIOApplicationEngine, CIOApplicationEngine.Configuration>? = null
    private var videoServerPort: Int = 0
    /**
     * Holds the HTML served at "/", and is read again on every request.
     */
    private var videoPageUrl: String = ""

    /**
     * Every call replaces the served HTML, so a server that is already running serves the new page
     * at the same URL. The free port comes from binding ServerSocket(0) and closing it before the
     * engine binds it. On failure, the state is reset and an empty string is returned.
     */
    fun startVideoServer(videoPageContent: String): String {
        videoPageUrl = videoPageContent
        if (videoServer != null && videoServerPort > 0) {
            return "http://localhost:$videoServerPort"
        }
        return try {
            val port = ServerSocket(0).use { it.localPort }
            videoServer = embeddedServer(CIO, port = port) {
                routing {
                    get("/") {
                        call.respondText(videoPageUrl, ContentType.Text.Html)
                    }
                }
            }.start(wait = false)
            videoServerPort = port
            logger.info("AuthApiUtils") { "Video server started at http://localhost:$port" }
            "http://localhost:$port"
        } catch (e: Exception) {
            videoServer = null
            videoServerPort = 0
            logger.errorWithThrowable(
                "AuthApiUtils",
                "Failed to start video server: ${e.message}",
                e
            )
            ""
        }
    }
}

/** Wall-clock time in milliseconds, the clock of the sign-in flows' token expiries. */
fun getCurrentTimeMillis(): Long = AuthApiUtils.nowMillis()
