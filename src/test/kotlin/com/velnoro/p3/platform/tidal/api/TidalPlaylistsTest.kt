/*
 * Runs TidalApi.fetchUserPlaylists inside a full ProgramGraph whose HTTP engine is a mock handler,
 * checking token refresh and cursor paging together. signIn stores an old access token that the
 * handler refuses, so the first items call gets a 401. The client must then refresh once with the
 * stored refresh token, store the new pair and retry. refreshState is called after signIn so
 * TidalAuthManager reads the tokens just written. The second test returns the same next link every
 * time and expects the read to fail instead of looping.
 */
package com.velnoro.p3.platform.tidal.api

import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.testing.ProgramGraph
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.toByteArray
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFails

class TidalPlaylistsTest {

    @TempDir
    lateinit var dir: File

    /**
     * Playlist endpoints answer as JSON:API, while the token endpoint answers plain JSON.
     */
    private val jsonApi = headersOf(HttpHeaders.ContentType, "application/vnd.api+json")
    private val json = headersOf(HttpHeaders.ContentType, "application/json")
    private val items = "https://openapi.tidal.com/v2/userCollectionPlaylists/me/relationships/items"

    /**
     * Builds the included resource for a playlist; data carries only type and id, so the title
     * must be taken from the matching included entry.
     */
    private fun playlist(id: String, name: String) =
        """{"type":"playlists","id":"$id","attributes":{"name":"$name","numberOfItems":2,"playlistType":"USER"}}"""

    private fun signIn(graph: ProgramGraph) = graph.koin.get<PreferencesRepository>().apply {
        setTidalAccessToken("old-access")
        setTidalRefreshToken("refresh-1")
        // The expiry is an hour ahead, so only the 401 can prompt a refresh before the first call.
        setTidalTokenExpiry(System.currentTimeMillis() + 3_600_000L)
    }

    @Test
    fun `the playlists are read page by page after a refused token is refreshed once`() = runBlocking {
        val tokenForms = mutableListOf<String>()
        ProgramGraph(dir) { request ->
            val url = request.url.toString()
            when {
                // Checked first, so the token call itself is never refused for lacking the new
                // bearer.
                url.startsWith("https://auth.tidal.com/v1/oauth2/token") -> {
                    // Records each token request's form body, so the test can check there was one
                    // and that it used the refresh grant.
                    tokenForms += String(request.body.toByteArray())
                    respond("""{"access_token":"new-access","refresh_token":"refresh-2","expires_in":3600}""", headers = json)
                }
                // Any call without the new token is refused, the first page request included.
                request.headers[HttpHeaders.Authorization] != "Bearer new-access" ->
                    respond("""{"errors":[{"status":"401"}]}""", HttpStatusCode.Unauthorized, jsonApi)
                url.startsWith(items) && "cursor" !in url -> respond(
                    """{"data":[{"type":"playlists","id":"p1"}],"included":[${playlist("p1", "Warmup")}],
                        "links":{"next":"/userCollectionPlaylists/me/relationships/items?page[cursor]=c2"}}""",
                    headers = jsonApi,
                )
                // The cursor page has no links, which ends the paging.
                url.startsWith(items) -> respond(
                    """{"data":[{"type":"playlists","id":"p2"}],"included":[${playlist("p2", "Peak")}]}""",
                    headers = jsonApi,
                )
                else -> respond("{}", HttpStatusCode.NotFound, jsonApi)
            }
        }.use { graph ->
            val preferences = signIn(graph)
            graph.koin.get<TidalAuthManager>().refreshState()

            val playlists = graph.koin.get<TidalApi>().fetchUserPlaylists()

            assertEquals(listOf("p1" to "Warmup", "p2" to "Peak"), playlists.map { it.id to it.title })
            assertEquals(1, tokenForms.size)
            assertContains(tokenForms.single(), "grant_type=refresh_token")
            assertContains(tokenForms.single(), "refresh_token=refresh-1")
            assertEquals("new-access", preferences.getTidalAccessToken())
            assertEquals("refresh-2", preferences.getTidalRefreshToken())
            val pages = graph.engine.requestHistory.filter { it.url.toString().startsWith(items) }
            // Three items requests: the refused first try, its retry with the new token, and the
            // cursor page.
            assertEquals(3, pages.size, "one refused and two read pages")
            assertEquals("USER", playlists.first().playlistType)
        }
    }

    @Test
    fun `a server that hands back the same next page fails the read instead of looping`() = runBlocking {
        ProgramGraph(dir) { request ->
            respond(
                """{"data":[{"type":"playlists","id":"p1"}],"included":[${playlist("p1", "Warmup")}],
                    "links":{"next":"${request.url}"}}""",
                headers = jsonApi,
            )
        }.use { graph ->
            signIn(graph)
            graph.koin.get<TidalAuthManager>().refreshState()

            val error = assertFails { graph.koin.get<TidalApi>().fetchUserPlaylists() }

            // The message may sit on a wrapped cause, so the messages of the whole cause chain are
            // joined before searching.
            assertContains(generateSequence(error) { it.cause }.joinToString { it.message.orEmpty() }, "repeated the next page")
            // The first page links to itself; the client follows that link once and fails when the
            // answer names the same link again, so exactly two requests are made.
            assertEquals(2, graph.engine.requestHistory.size)
        }
    }
}
