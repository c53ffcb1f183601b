/*
 * Builds the HTTP client that clientFor returns for the DEBUG flavor, with a MockPlatformApi over
 * an in-memory store and a MockEngine as the network. Requests carrying the mock Spotify bearer
 * token are answered by the fake Spotify, which keeps a created playlist for later listings. The
 * request with real-token goes to the network engine instead.
 */
package com.velnoro.catalog.platform.mock

import com.russhwolf.settings.PropertiesSettings
import com.velnoro.app.platform.features.AppFlavor
import com.velnoro.p3.logging.AppLogger
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import java.util.Properties
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class MockPlatformsClientTest {
    @Test
    fun `in DEBUG a mock token is served by the fake Spotify, which keeps a new playlist, and a real token reaches the network`() = runBlocking {
        val network = MockEngine { respond("from the network", HttpStatusCode.OK) }
        // A fresh Properties store means no playlists exist yet.
        val store = MockPlatformsStore(PropertiesSettings(Properties()), Clock.System, AppLogger.NONE)
        val client = clientFor(AppFlavor.DEBUG, HttpClient(network)) { MockPlatformApi(store) }

        val me = client.get("https://api.spotify.com/v1/me") { header(HttpHeaders.Authorization, "Bearer mock-spotify-access") }
        // The fake Spotify's profile holds qa-tester.
        assertTrue("\"qa-tester\"" in me.bodyAsText())

        val created = client.post("https://api.spotify.com/v1/me/playlists") {
            header(HttpHeaders.Authorization, "Bearer mock-spotify-access")
            setBody("""{"name":"Road Trip"}""")
        }
        // The create request is answered 201 Created.
        assertEquals(HttpStatusCode.Created, created.status)
        val lists = client.get("https://api.spotify.com/v1/me/playlists?limit=50") {
            header(HttpHeaders.Authorization, "Bearer mock-spotify-access")
        }.bodyAsText()
        // The new playlist shows up in a later listing, so the store keeps it between calls.
        assertTrue("\"Road Trip\"" in lists)

        val real = client.get("https://api.spotify.com/v1/me") { header(HttpHeaders.Authorization, "Bearer real-token") }
        assertEquals("from the network", real.bodyAsText())
        // Only the real-token request reached the engine, and none of the three mock-token
        // requests did.
        assertEquals(1, network.requestHistory.size)
    }
}
