/*
 * Drives AppleMusicPlatform through a ProgramGraph whose HTTP engine answers with canned Apple
 * Music JSON. Both tests sign in first by storing a user token in PreferencesRepository and
 * loading it into AppleMusicAuthManager. One test then reads library playlists across two pages;
 * the other sees a 401 clear the stored token.
 */
package com.velnoro.music.platform

import com.velnoro.network.UnauthorizedException
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.platform.applemusic.auth.AppleMusicAuthManager
import com.velnoro.testing.ProgramGraph
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class AppleMusicLibraryTest {

    @TempDir
    lateinit var dir: File

    private val json = headersOf(HttpHeaders.ContentType, "application/json")

    private fun playlist(id: String, name: String) =
        """{"id":"$id","type":"library-playlists","attributes":{"name":"$name","canEdit":true}}"""

    /**
     * The token is written before loadStoredToken, which reads it from the preferences.
     */
    private fun signIn(graph: ProgramGraph) {
        graph.koin.get<PreferencesRepository>().setAppleMusicUserToken("music-user-token")
        graph.koin.get<AppleMusicAuthManager>().loadStoredToken()
    }

    @Test
    fun `the library playlists are read by following the next links with the user's token`() = runBlocking {
        // The first page has no offset parameter and points next to offset=1. That page has no
        // next link, which ends the paging.
        ProgramGraph(dir) { request ->
            when (request.url.parameters["offset"]) {
                null -> respond(
                    """{"data":[${playlist("p.1", "Warmup")}],"next":"/v1/me/library/playlists?offset=1","meta":{"total":2}}""",
                    headers = json,
                )
                else -> respond("""{"data":[${playlist("p.2", "Peak")}],"meta":{"total":2}}""", headers = json)
            }
        }.use { graph ->
            signIn(graph)

            val lists = graph.koin.get<AppleMusicPlatform>().getLibraryPlaylists()

            assertEquals(listOf("p.1" to "Warmup", "p.2" to "Peak"), lists.map { it.id to it.name })
            // One request per page.
            assertEquals(2, graph.engine.requestHistory.size)
            // Every request carried the same user token header.
            assertEquals(setOf("music-user-token"), graph.engine.requestHistory.map { it.headers["Music-User-Token"] }.toSet())
        }
    }

    @Test
    fun `a user token Apple refuses is dropped so the user is asked to sign in again`() = runBlocking {
        ProgramGraph(dir) { respond("""{"errors":[{"status":"401"}]}""", HttpStatusCode.Unauthorized, json) }.use { graph ->
            signIn(graph)
            val auth = graph.koin.get<AppleMusicAuthManager>()

            // Each request is answered with 401, and the call throws UnauthorizedException.
            assertFailsWith<UnauthorizedException> { graph.koin.get<AppleMusicPlatform>().getLibraryPlaylists() }

            // After the refusal the manager holds no user token.
            assertNull(auth.currentUserToken())
        }
    }
}
