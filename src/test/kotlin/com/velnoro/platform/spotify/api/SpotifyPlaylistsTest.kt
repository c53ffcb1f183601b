/*
 * Drives SpotifyApi through a ProgramGraph whose mock HTTP engine answers by URL, Authorization
 * header and call order. signIn stores an old access token, a refresh token and an expiry in the
 * preferences, then calls reloadState so that SpotifyAuthManager picks them up, so it must run
 * before any SpotifyApi call. The mock accepts only Bearer new-access, so any request made with
 * the old token gets 401. That shows whether the refresh happened before a call or only after the
 * call failed.
 */
package com.velnoro.platform.spotify.api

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
import kotlin.test.assertTrue

class SpotifyPlaylistsTest {

    @TempDir
    lateinit var dir: File

    /**
     * The JSON content type shared by every successful mock response.
     */
    private val json = headersOf(HttpHeaders.ContentType, "application/json")
    private val token = "https://accounts.spotify.com/api/token"
    private val playlists = "https://api.spotify.com/v1/me/playlists"

    /**
     * Builds one playlist item whose name is List plus the id, whose snapshot is s- plus the id,
     * and whose owner is the given id.
     */
    private fun playlist(id: String, owner: String) =
        """{"id":"$id","name":"List $id","owner":{"id":"$owner"},"snapshot_id":"s-$id","tracks":{"total":3}}"""

    /**
     * expiresAt is in epoch milliseconds, because the tests derive it from
     * System.currentTimeMillis.
     */
    private fun signIn(graph: ProgramGraph, expiresAt: Long) {
        graph.koin.get<PreferencesRepository>().apply {
            setSpotifyAccessToken("old-access")
            setSpotifyRefreshToken("refresh-1")
            setSpotifyExpiresAt(expiresAt)
        }
        graph.koin.get<SpotifyAuthManager>().reloadState()
    }

    @Test
    fun `an expiring token is refreshed first and the user's own playlists are read over every page`() = runBlocking {
        // Collects the form body of each token request, so the test can check which refresh_token
        // was sent and how many requests there were.
        val tokenForms = mutableListOf<String>()
        ProgramGraph(dir) { request ->
            val url = request.url.toString()
            when {
                url == token -> {
                    tokenForms += String(request.body.toByteArray())
                    respond("""{"access_token":"new-access","expires_in":3600}""", headers = json)
                }
                // Every non-token request without the new token is rejected, so a call made before
                // refreshing would fail here.
                request.headers[HttpHeaders.Authorization] != "Bearer new-access" ->
                    respond("""{"error":{"status":401,"message":"The access token expired"}}""", HttpStatusCode.Unauthorized, json)
                url == "https://api.spotify.com/v1/me" -> respond("""{"id":"me","display_name":"Me"}""", headers = json)
                // First page: the URL has no offset, and the page returns two items plus a next
                // link at offset 2.
                url.startsWith(playlists) && "offset" !in url -> respond(
                    """{"items":[${playlist("a", "me")},${playlist("b", "other")}],"next":"$playlists?offset=2&limit=50","total":3}""",
                    headers = json,
                )
                // Any playlists URL that has an offset gets the last page: one item and a null
                // next, which ends the paging.
                url.startsWith(playlists) -> respond("""{"items":[${playlist("c", "me")}],"next":null,"total":3}""", headers = json)
                else -> respond("{}", HttpStatusCode.NotFound, json)
            }
        }.use { graph ->
            // Expires within the minute: refreshed before the first request.
            signIn(graph, System.currentTimeMillis() + 30_000L)

            // Both pages are read by following next, and only playlists owned by me are kept, so
            // b, owned by other, is dropped.
            val lists = graph.koin.get<SpotifyApi>().getUserPlaylists()

            assertEquals(listOf("a", "c"), lists.map { it.id })
            assertEquals("s-c", lists.last().snapshotId)
            assertContains(tokenForms.single(), "refresh_token=refresh-1")
            // The new access token is saved to the preferences, not just used for this call.
            assertEquals("new-access", graph.koin.get<PreferencesRepository>().getSpotifyAccessToken())
            assertEquals("refresh-1", graph.koin.get<PreferencesRepository>().getSpotifyRefreshToken(), "kept when none is sent")
        }
    }

    @Test
    fun `a rate limit is waited out and a token the server refuses is refreshed once`() = runBlocking {
        // limited turns true after the first response, so only the first request of the test gets
        // 429, whatever its URL.
        var limited = false
        ProgramGraph(dir) { request ->
            when {
                !limited -> {
                    limited = true
                    // Retry-After asks for a one-second wait, with an empty body.
                    respond("", HttpStatusCode.TooManyRequests, headersOf("Retry-After", "1"))
                }
                request.url.toString() == token -> respond("""{"access_token":"new-access","expires_in":3600}""", headers = json)
                request.headers[HttpHeaders.Authorization] != "Bearer new-access" ->
                    respond("""{"error":{"status":401,"message":"The access token expired"}}""", HttpStatusCode.Unauthorized, json)
                else -> respond("""{"id":"me","display_name":"Me"}""", headers = json)
            }
        }.use { graph ->
            // Not near expiry by the clock, but revoked on the server.
            signIn(graph, System.currentTimeMillis() + 3_600_000L)

            // Timed from here to confirm that the Retry-After wait really happened.
            val started = System.currentTimeMillis()
            val user = graph.koin.get<SpotifyApi>().getCurrentUser()

            assertEquals("me", user.id)
            assertTrue(System.currentTimeMillis() - started >= 1_000L, "the Retry-After second is waited")
            // Exactly one token request is allowed: after the wait, the old token gets 401, one
            // refresh follows, and the retry with new-access succeeds.
            assertEquals(1, graph.engine.requestHistory.count { it.url.toString() == token })
        }
    }
}
