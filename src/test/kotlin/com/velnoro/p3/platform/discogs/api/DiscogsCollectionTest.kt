/*
 * Checks DiscogsApi.fetchAllCollectionItems on a ProgramGraph whose mock engine answers by path.
 * An identity call supplies the username, and collection folder 0 is then read page by page.
 * signIn stores the OAuth access token and secret in PreferencesRepository before any call is
 * made. The first test also reads the engine's request history to check the query and the OAuth
 * Authorization header of the last page request.
 */
package com.velnoro.p3.platform.discogs.api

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
import kotlin.test.assertFails
import kotlin.test.assertTrue

class DiscogsCollectionTest {

    @TempDir
    lateinit var dir: File

    private val json = headersOf(HttpHeaders.ContentType, "application/json")

    /**
     * instance_id is ten times the id, and the day in date_added is the id, so the ids 1 to 3 used
     * here give valid dates.
     */
    private fun release(id: Long) =
        """{"id":$id,"instance_id":${id * 10},"folder_id":1,"date_added":"2024-01-0${id}T00:00:00-08:00",
            "basic_information":{"id":$id,"title":"Record $id","year":1999,"artists":[{"id":7,"name":"Artist"}]}}"""

    /**
     * The pagination block always says page 1, and the test supplies items and pages. For example,
     * page(3, 2, 1, 2) claims 3 records over 2 pages while holding records 1 and 2.
     */
    private fun page(items: Int, pages: Int, vararg ids: Long) =
        """{"pagination":{"page":1,"pages":$pages,"per_page":100,"items":$items},"releases":[${ids.joinToString { release(it) }}]}"""

    private fun signIn(graph: ProgramGraph) = graph.koin.get<PreferencesRepository>().apply {
        setDiscogsAccessToken("access-token")
        setDiscogsAccessTokenSecret("access-secret")
    }

    @Test
    fun `the collection is read page by page in a signed request for the signed-in user`() = runBlocking<Unit> {
        ProgramGraph(dir) { request ->
            val url = request.url
            when {
                url.encodedPath == "/oauth/identity" -> respond("""{"id":1,"username":"digger"}""", headers = json)
                // Page 1 holds records 1 and 2 of 3; any other page number gets the answer on the
                // next line.
                url.encodedPath == "/users/digger/collection/folders/0/releases" && url.parameters["page"] == "1" ->
                    respond(page(3, 2, 1, 2), headers = json)
                // Every other page holds record 3, so exactly two page reads complete the total of
                // 3.
                url.encodedPath == "/users/digger/collection/folders/0/releases" -> respond(page(3, 2, 3), headers = json)
                else -> respond("""{"message":"not found"}""", HttpStatusCode.NotFound, json)
            }
        }.use { graph ->
            val preferences = signIn(graph)

            val items = graph.koin.get<DiscogsApi>().fetchAllCollectionItems()

            assertEquals(listOf(1L, 2L, 3L), items.map { it.id })
            assertEquals("Record 3", items.last().basicInformation.title)
            // The username from the identity call is saved as a side effect of the read.
            assertEquals("digger", preferences.getDiscogsUsername())
            // The last request is the page 2 read, which comes after the identity call and page 1.
            val second = graph.engine.requestHistory.last()
            assertEquals(listOf("2", "100", "added", "asc"), listOf("page", "per_page", "sort", "sort_order").map { second.url.parameters[it] })
            val auth = second.headers[HttpHeaders.Authorization].orEmpty()
            assertTrue(auth.startsWith("OAuth "), auth)
            assertContains(auth, "oauth_token=\"access-token\"")
            assertContains(auth, "oauth_signature=")
        }
    }

    @Test
    fun `a collection whose pages hold fewer records than the total it reports fails the read`() = runBlocking<Unit> {
        ProgramGraph(dir) { request ->
            if (request.url.encodedPath == "/oauth/identity") respond("""{"id":1,"username":"digger"}""", headers = json)
            else respond(page(3, 1, 1, 2), headers = json)
        }.use { graph ->
            signIn(graph)
            assertFails { graph.koin.get<DiscogsApi>().fetchAllCollectionItems() }
        }
    }
}
