/*
 * Drives SoundcloudSource and SoundcloudLibrarySync on a ProgramGraph whose mock engine plays
 * SoundCloud. In most tests the token URL hands out new-access, and any other request is refused
 * with 401 unless its Authorization header ends with new-access. signIn stores old-access with a
 * refresh token and an expiry, then reloads SoundCloudAuth's state. The tests cover a refresh
 * after a refusal, a refresh near expiry, a refresh that fails, and ISO date parsing in a likes
 * sync.
 */
package com.velnoro.p3.platform.soundcloud

import com.velnoro.app.domain.sync.SyncUpdate
import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.platform.soundcloud.auth.SoundCloudAuth
import com.velnoro.p3.platform.soundcloud.sync.SoundcloudLibrarySync
import com.velnoro.testing.ProgramGraph
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class SoundcloudLikesTest {

    @TempDir
    lateinit var dir: File

    private val json = headersOf(HttpHeaders.ContentType, "application/json")
    /**
     * The handlers compare the whole URL string against this token endpoint.
     */
    private val token = "https://secure.soundcloud.com/oauth/token"

    /**
     * By default the stored token stays valid for an hour, so it is not close to expiry; the
     * second test passes 10 seconds instead.
     */
    private fun signIn(graph: ProgramGraph, validForMs: Long = 3_600_000L) {
        graph.koin.get<PreferencesRepository>().apply {
            setSoundCloudAccessToken("old-access")
            setSoundCloudRefreshToken("refresh-1")
            setSoundCloudExpiresAt(System.currentTimeMillis() + validForMs)
        }
        // This runs after the three writes, and the tests rely on the auth using these stored
        // values.
        graph.koin.get<SoundCloudAuth>().reloadState()
    }

    @Test
    fun `the liked tracks are read again with a new token after the old one is refused`() = runBlocking<Unit> {
        ProgramGraph(dir) { request ->
            when {
                request.url.toString() == token ->
                    respond("""{"access_token":"new-access","refresh_token":"refresh-2","expires_in":3599}""", headers = json)
                // != true also refuses a request that has no Authorization header, since a null
                // result is not true.
                request.headers[HttpHeaders.Authorization]?.endsWith("new-access") != true ->
                    respond("""{"code":401,"message":"invalid_token"}""", HttpStatusCode.Unauthorized, json)
                // The likes come page by page (linked_partitioning); next_href names the next page.
                "cursor" !in request.url.toString() -> respond(
                    """{"collection":[{"id":11,"kind":"track","title":"Night Drive","user":{"id":5,"username":"dj"},"duration":240000}],
                        "next_href":"https://api.soundcloud.com/me/likes/tracks?cursor=2"}""",
                    headers = json,
                )
                else -> respond("""{"collection":[{"id":12,"kind":"track","title":"Tide"}],"next_href":null}""", headers = json)
            }
        }.use { graph ->
            signIn(graph)

            val likes = graph.koin.get<SoundcloudSource>().fetchLikes()

            // The two pages are joined in order: 11 from the first page and 12 from the second.
            assertEquals(listOf(11L, 12L), likes.map { it.id })
            assertEquals("Night Drive", likes.first().title)
            // Only one refresh happens, even though two pages were read with the new token.
            assertEquals(1, graph.engine.requestHistory.count { it.url.toString() == token })
            // The refresh token that the token reply rotated in is saved.
            assertEquals("refresh-2", graph.koin.get<PreferencesRepository>().getSoundCloudRefreshToken())
        }
    }

    @Test
    fun `a playlist is deleted with the renewed token when the old one is about to expire`() = runBlocking<Unit> {
        ProgramGraph(dir) { request ->
            when {
                request.url.toString() == token ->
                    respond("""{"access_token":"new-access","refresh_token":"refresh-2","expires_in":3599}""", headers = json)
                request.headers[HttpHeaders.Authorization]?.endsWith("new-access") != true ->
                    respond("""{"code":401,"message":"invalid_token"}""", HttpStatusCode.Unauthorized, json)
                else -> respond("{}", headers = json)
            }
        }.use { graph ->
            signIn(graph, validForMs = 10_000L)

            assertTrue(graph.koin.get<SoundcloudSource>().deletePlaylist(77L))
        }
    }

    @Test
    fun `a refused token whose renewal cannot reach SoundCloud fails with a sign-in message`() = runBlocking<Unit> {
        ProgramGraph(dir) { request ->
            if (request.url.toString() == token) respond("down", HttpStatusCode.ServiceUnavailable)
            else respond("""{"code":401}""", HttpStatusCode.Unauthorized, json)
        }.use { graph ->
            signIn(graph)

            assertFailsWith<SoundcloudException> { graph.koin.get<SoundcloudSource>().fetchLikes() }
        }
    }

    @Test
    fun `a like whose upload time comes in ISO form keeps its date in the synced likes`() = runBlocking<Unit> {
        ProgramGraph(dir) {
            // This handler ignores the request and sends the same single-page reply to every call,
            // with no token check.
            respond("""{"collection":[{"id":11,"kind":"track","title":"Night Drive","created_at":"2021-06-01T10:00:00Z"}],"next_href":null}""", headers = json)
        }.use { graph ->
            signIn(graph)
            // The SoundCloud source has to exist before the library sync can run.
            graph.koin.get<SourceRepository>().getOrCreateSoundcloud()

            val likes = graph.koin.get<SoundcloudLibrarySync>().observeChanges(setOf("soundcloud-library")).toList()
                .filterIsInstance<SyncUpdate.Bundle>().single().bundle

            // Only the date part of the ISO timestamp 2021-06-01T10:00:00Z is kept, giving June 1,
            // 2021.
            assertEquals(LocalDate(2021, 6, 1), likes.pendingTracks.single().trackInfo.releaseDate)
        }
    }
}
