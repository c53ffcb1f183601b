/*
 * Runs BandcampApiClient inside a ProgramGraph whose HTTP engine is the lambda below. The profile
 * page yields a fan id from an HTML-escaped data-blob attribute. The collection endpoint reads the
 * older_than_token cursor from the JSON request body and serves pages by call count. The test
 * records every cursor sent. The second page's only item repeats the last token of the first page,
 * so the client must stop paging on the repeated cursor even though more_available stays true.
 */
package com.velnoro.p3.platform

import com.velnoro.music.platform.KtorTextClient
import com.velnoro.music.platform.TextFetcher
import com.velnoro.network.RetryPolicy
import com.velnoro.testing.ProgramGraph
import org.koin.dsl.module
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.toByteArray
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals

class BandcampCollectionTest {

    @TempDir
    lateinit var dir: File

    /**
     * This is the Content-Type header for the JSON answers; the profile page answer is sent
     * without it.
     */
    private val json = headersOf(HttpHeaders.ContentType, "application/json")

    /**
     * The id serves as both item_id and tralbum_id. The token is the cursor the client sends back
     * as older_than_token for the next page.
     */
    private fun item(id: Long, token: String) =
        """{"item_id":$id,"band_id":9,"tralbum_id":$id,"tralbum_type":"a","item_title":"Album $id","band_name":"Band","token":"$token"}"""

    @Test
    fun `a fan's collection is found by name and read page by page until the server repeats its cursor`() = runBlocking {
        val cursors = mutableListOf<String>()
        // The desktop binds Bandcamp's text fetcher to HttpURLConnection, which MockEngine can't answer; the
        // Ktor text client that AppModule2 binds for it reads through the mocked HttpClient instead.
        val ktorFetcher = module { single<TextFetcher> { KtorTextClient(get(), RetryPolicy()) } }
        // ktorFetcher replaces the text fetcher binding, and every request the graph makes goes
        // through this handler. Unknown URLs get a 404.
        ProgramGraph(dir, ktorFetcher) { request ->
            when (request.url.toString()) {
                "https://bandcamp.com/crate-digger" ->
                    respond("""<div data-blob="{&quot;fan_id&quot;:4242,&quot;name&quot;:&quot;x&quot;}"></div>""")
                "https://bandcamp.com/api/fancollection/1/collection_items" -> {
                    // Every call records its cursor and checks that the fan id parsed from the
                    // profile page is the one sent.
                    val body = Json.parseToJsonElement(String(request.body.toByteArray())).jsonObject
                    val cursor = body.getValue("older_than_token").jsonPrimitive.content
                    cursors += cursor
                    assertEquals("4242", body.getValue("fan_id").jsonPrimitive.content)
                    // Page one ends with token t2. Page two returns item 3, also with t2, and
                    // still says more_available, so only the repeated cursor can end the paging.
                    when (cursors.size) {
                        1 -> respond("""{"items":[${item(1, "t1")},${item(2, "t2")}],"more_available":true}""", headers = json)
                        else -> respond("""{"items":[${item(3, "t2")}],"more_available":true}""", headers = json)
                    }
                }
                else -> respond("", HttpStatusCode.NotFound)
            }
        }.use { graph ->
            val client = graph.koin.get<BandcampApiClient>()
            val fanId = client.fetchFanId("crate-digger")

            val collection = client.fetchCollectionPages(fanId, count = 10) { false }

            assertEquals(4242L, fanId)
            assertEquals(listOf(1L, 2L, 3L), collection.tralbums.orEmpty().map { it.itemId })
            // The second request was sent with t2, the last token of page one.
            assertEquals("t2", cursors.last())
            assertEquals(2, cursors.size, "the same cursor handed back ends the paging")
            // At most count items come back.
            assertEquals(1, client.fetchCollectionPages(fanId, count = 1) { false }.tralbums?.size)
        }
    }
}
