/*
 * Runs YouTubeApi.fetchPlaylists in a ProgramGraph against a mock handler that refuses the stored
 * token until one refresh at the Google token endpoint gives a new one. The user's playlists come
 * in two pages joined by nextPageToken. The Liked Videos list is requested by its id LL and placed
 * after them. The second test answers every call with a 404 and expects a YouTubeApiException
 * whose message points to creating a channel.
 */
package com.velnoro.p3.platform.youtube.api

import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.testing.ProgramGraph
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class YouTubePlaylistsTest {

    @TempDir
    lateinit var dir: File

    private val json = headersOf(HttpHeaders.ContentType, "application/json")
    private val playlists = "https://www.googleapis.com/youtube/v3/playlists"

    private fun playlist(id: String, title: String) =
        """{"id":"$id","snippet":{"publishedAt":"2024-01-01T00:00:00Z","title":"$title"},
            "status":{"privacyStatus":"private"},"contentDetails":{"itemCount":4}}"""

    private fun signIn(graph: ProgramGraph) {
        graph.koin.get<PreferencesRepository>().apply {
            setYoutubeAccessToken("old-access")
            setYoutubeRefreshToken("refresh-1")
            // The expiry is an hour ahead, so only the 401 answers below can prompt the refresh.
            setYoutubeExpiresAt(System.currentTimeMillis() + 3_600_000L)
        }
        // Called after the writes so that YouTubeAuthApi reads the tokens stored above.
        graph.koin.get<YouTubeAuthApi>().reloadState()
    }

    @Test
    fun `the user's playlists are read over every page with Liked Videos last after a refused token is refreshed`() = runBlocking {
        ProgramGraph(dir) { request ->
            val url = request.url
            when {
                // Matched on the exact URL and before the bearer check, so the refresh request
                // itself is not refused.
                url.toString() == "https://oauth2.googleapis.com/token" ->
                    respond("""{"access_token":"new-access","expires_in":3599,"token_type":"Bearer"}""", headers = json)
                request.headers[HttpHeaders.Authorization] != "Bearer new-access" ->
                    respond("""{"error":{"code":401,"message":"Invalid Credentials"}}""", HttpStatusCode.Unauthorized, json)
                // The LL list is fetched by id, and its answer must end up as the last entry of
                // the result.
                url.parameters["id"] == "LL" -> respond("""{"items":[${playlist("LL", "Liked videos")}]}""", headers = json)
                // The first page has no pageToken and hands back T2; the second page gives none,
                // so paging ends there.
                url.parameters["pageToken"] == null ->
                    respond("""{"items":[${playlist("PL1", "Digging")}],"nextPageToken":"T2"}""", headers = json)
                else -> respond("""{"items":[${playlist("PL2", "Live sets")}]}""", headers = json)
            }
        }.use { graph ->
            signIn(graph)

            val lists = graph.koin.get<YouTubeApi>().fetchPlaylists()

            assertEquals(listOf("PL1", "PL2", "LL"), lists.map { it.id })
            // Exactly one request carries a pageToken, and it is T2, so the token from the first
            // page is passed on unchanged.
            assertEquals("T2", graph.engine.requestHistory.single { it.url.parameters["pageToken"] != null }.url.parameters["pageToken"])
            // The token endpoint is called only once for the whole read.
            assertEquals(1, graph.engine.requestHistory.count { it.url.host == "oauth2.googleapis.com" })
            assertEquals("new-access", graph.koin.get<PreferencesRepository>().getYoutubeAccessToken())
        }
    }

    @Test
    fun `an account without a channel is told to create one`() = runBlocking {
        // Every request gets a 404 channel-not-found answer.
        ProgramGraph(dir) { respond("""{"error":{"code":404,"message":"Channel not found."}}""", HttpStatusCode.NotFound, json) }.use { graph ->
            signIn(graph)

            val error = assertFailsWith<YouTubeApiException> { graph.koin.get<YouTubeApi>().fetchPlaylists() }

            assertContains(error.message.orEmpty(), "YouTube channel")
        }
    }
}
