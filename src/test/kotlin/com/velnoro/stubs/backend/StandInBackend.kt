// Test fixture: the backend stand-in started in-process on a free port, with the program's own pieces pointed at it.
package com.velnoro.stubs.backend

import com.russhwolf.settings.PropertiesSettings
import com.velnoro.app.platform.features.AppFlavor
import com.velnoro.p3.logging.Logger2
import com.velnoro.platform.auth.AuthApi
import com.velnoro.platform.auth.AuthStateService
import com.velnoro.platform.auth.SessionStore
import com.velnoro.platform.tangle.EnvironmentManager
import com.velnoro.platform.tangle.ServerEnvironment
import com.velnoro.platform.tangle.UserSessionAuthTokenProvider
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import java.util.Properties

class StandInBackend : AutoCloseable {
    val store = BackendStore()
    private val server = startBackend(0, store)
    val url: String = "http://localhost:" + runBlocking { server.engine.resolvedConnectors().first().port }
    val logger: Logger2 = Logger2.default()

    /** The LOCAL environment of the DEBUG flavor, its URL overridden to this server's port. */
    val environment = EnvironmentManager(
        defaultUrls = mapOf(ServerEnvironment.LOCAL to "dev-hmac-secret"),
        settings = logger,
        environment = ServerEnvironment.LOCAL,
        urlOverrides = mapOf(ServerEnvironment.LOCAL to url),
        flavor = AppFlavor.DEBUG,
    )

    /** Built as the program's shared HttpClient is (p3/di/AppModules3). */
    val http = HttpClient {
        install(WebSockets)
        install(HttpTimeout) {
            requestTimeoutMillis = 30_000
            connectTimeoutMillis = 15_000
            socketTimeoutMillis = 30_000
        }
        install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true; isLenient = true; prettyPrint = true }) }
    }

    class Session(val userId: String, val state: AuthStateService, val tokens: UserSessionAuthTokenProvider)

    /** Registers the account through the program's AuthApi, signs in and keeps the session as the program does. */
    suspend fun signIn(email: String, password: String = "pass-$email"): Session {
        val api = AuthApi(http, environment)
        api.register(email, password, null, false)
        val login = api.login(email, password, false) as AuthApi.ApiResult.Success
        val state = AuthStateService(SessionStore(PropertiesSettings(Properties())), logger)
        state.onSignedIn(login.data.userId!!, email, login.data.accessToken, login.data.refreshToken!!, login.data.tier)
        return Session(login.data.userId!!, state, UserSessionAuthTokenProvider(state, http, environment, logger))
    }

    override fun close() {
        http.close()
        server.stop(100, 1000)
    }
}
