/*
 * Checks that stopping the Koin graph at the end of a run does not lose a token refresh that is
 * still waiting for its reply. The mock engine answers only /auth/refresh: it signals that the
 * request has arrived, then replies 500 ms later with new tokens. The test starts the refresh in
 * the app scope, waits for that signal, stops Koin, and reads the session store it fetched
 * earlier.
 */
package com.velnoro.platform.tangle

import com.velnoro.p3.api.auth.UserTier
import com.velnoro.platform.auth.AuthStateService
import com.velnoro.platform.auth.SessionStore
import com.velnoro.testing.ProgramGraph
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.respondError
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
import java.io.File
import kotlin.test.assertEquals

class RunEndTokenRefreshTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `the end of a run lets a token refresh in flight store its tokens`() {
        // The mock completes this once the refresh request has reached the server.
        val sent = CompletableDeferred<Unit>()
        ProgramGraph(dir) { request ->
            if (request.url.encodedPath != "/auth/refresh") return@ProgramGraph respondError(HttpStatusCode.NotFound)
            // The server has used up the old refresh token; its answer takes a while.
            sent.complete(Unit)
            // The delay keeps the refresh in flight while stopKoin runs.
            delay(500)
            respond(
                """{"accessToken":"access-2","refreshToken":"refresh-2","expiresInSeconds":3600,"tier":"PAID"}""",
                headers = headersOf(HttpHeaders.ContentType, "application/json"),
            )
        }.use { graph ->
            val koin = graph.koin
            // Signs in with refresh-1, so the refresh below has a token to send.
            koin.get<AuthStateService>().onSignedIn("user-1", "eve@example.org", "access-1", "refresh-1", UserTier.FREE)
            val stored = koin.get<SessionStore>()
            val tokens = koin.get<UserSessionAuthTokenProvider>()
            // A refresh in the app scope, as EntitlementManager starts one when the tier turns paid.
            koin.get<CoroutineScope>(named("AppScope")).launch { tokens.refreshAccessToken() }
            // Waits only until the request is sent, not for its reply, so stopKoin lands in the
            // middle of the exchange.
            runBlocking { sent.await() }

            stopKoin() // the run ends, as the start ends it
            // The store was fetched before stopKoin, and it must hold refresh-2 once the run has
            // ended.
            assertEquals("refresh-2", stored.refreshToken)
        }
    }
}
