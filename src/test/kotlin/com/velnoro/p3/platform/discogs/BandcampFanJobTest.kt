/*
 * Runs the program's text commands against a fresh ProgramGraph per test, with the graph's HTTP
 * calls answered by a handler that picks a reply from the request URL and, for POSTs, the JSON
 * body. The handler reads the mutable fields wishlist and gone on every request, so a test can
 * change what the mocked Bandcamp returns between two commands on the same graph. run wraps
 * runCommand, captures stdout and stderr, checks the exit status and returns both streams joined
 * so tests can assert on their text.
 */
package com.velnoro.p3.platform.discogs

import com.velnoro.app.runCommand
import com.velnoro.app.platform.features.DevOptionsFlagStateSource
import com.velnoro.app.platform.features.DevOptionsFlagStore
import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.music.platform.BandcampFullAccessManager
import com.velnoro.music.platform.ConnectionState
import com.velnoro.music.platform.KtorTextClient
import com.velnoro.music.platform.TextFetcher
import com.velnoro.network.RetryPolicy
import com.velnoro.p3.domain.sync.TagSnapshotRepository
import com.velnoro.testing.ProgramGraph
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.toByteArray
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.koin.dsl.module
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertIs

/** The Bandcamp fan collection through the start's commands on the program's graph, Bandcamp answered by a MockEngine. */
class BandcampFanJobTest {
    /**
     * JUnit injects this directory after the instance is built, and graph() keeps the program's
     * data in it.
     */
    @TempDir
    lateinit var dir: File

    private val json = headersOf(HttpHeaders.ContentType, "application/json")
    /**
     * Release ids that the wishlist search returns. The first sync therefore sees release 1 from
     * the collection and release 2 from the wishlist; the first test later widens this to 2 and 3.
     */
    private var wishlist = listOf(2L)
    /**
     * When true, the collection search answers 404, so the next sync fails.
     */
    private var gone = false

    // The desktop binds Bandcamp's text fetcher to HttpURLConnection, which MockEngine can't answer; the Ktor
    // text client that AppModule2 binds for it reads through the mocked HttpClient instead.
    private val ktorFetcher = module { single<TextFetcher> { KtorTextClient(get(), RetryPolicy()) } }

    /**
     * item_id and tralbum_id both take the id, so the tralbum_details request that follows carries
     * the same id back.
     */
    private fun release(id: Long) =
        """{"item_id":$id,"band_id":9,"tralbum_id":$id,"tralbum_type":"a","item_title":"Album $id","band_name":"Band"}"""

    private fun graph() = ProgramGraph(dir, ktorFetcher) { request ->
        val url = request.url.toString()
        // GETs and non-JSON bodies give null here instead of throwing, because runCatching turns a
        // parse failure into null.
        val body = runCatching { Json.parseToJsonElement(String(request.body.toByteArray())).jsonObject }.getOrNull()
        when {
            // Only this profile page carries a data-blob with a fan_id. Any other fan name falls
            // through to the 404 branch, which is why connecting "no-such-fan" exits 1.
            url == "https://bandcamp.com/crate-digger" ->
                respond("""<div data-blob="{&quot;fan_id&quot;:4242}"></div>""")
            // This branch must come before the plain search branch, since when takes the first
            // condition that matches.
            url.endsWith("/fancollection/1/search_items") && gone -> respond("", HttpStatusCode.NotFound)
            url.endsWith("/fancollection/1/search_items") -> {
                // search_type "wishlist" answers with the wishlist ids; any other search answers
                // with collection release 1.
                val ids = if (body?.getValue("search_type")?.jsonPrimitive?.content == "wishlist") wishlist else listOf(1L)
                respond("""{"tralbums":[${ids.joinToString(",") { release(it) }}]}""", headers = json)
            }
            url.endsWith("/mobile/26/tralbum_details") -> {
                // Each track_id is the album id with a 0 appended, so album 2 yields track 20
                // titled "Song 20".
                val id = body!!.getValue("tralbum_id").jsonPrimitive.content
                respond(
                    """{"id":$id,"title":"Album $id","band":{"name":"Band","id":9},"tralbum_artist":"Band",
                        "tracks":[{"track_id":${id}0,"title":"Song ${id}0","band_name":"Band","duration":200.0}]}""",
                    headers = json,
                )
            }
            // An "ok" ping is what lets the full-access sign-in succeed once its dev option is on.
            url.startsWith("https://bandcamp.com/api/subsonic/rest/ping") ->
                respond("""{"subsonic-response":{"status":"ok","version":"1.16.1"}}""", headers = json)
            else -> respond("", HttpStatusCode.NotFound)
        }
    }

    private fun ProgramGraph.run(vararg words: String, status: Int = 0): String {
        val out = ByteArrayOutputStream()
        val err = ByteArrayOutputStream()
        val result = runCommand(koin, words.toList(), PrintStream(out, true), PrintStream(err, true))
        // The captured output is the assertion message, so a wrong exit status shows what the
        // command printed.
        assertEquals(status, result, "$out$err")
        return "$out$err"
    }

    @Test
    fun `a connected fan's collection and wishlist land in the library through the program's sync and re-sync`() {
        graph().use { graph ->
            graph.run("platform-connect", "bandcamp", "no-such-fan", status = 1)
            // This sync comes before any successful connect, so the test expects exit status 1.
            graph.run("platform-sync", "bandcamp", status = 1)
            assertContains(graph.run("platform-connect", "bandcamp", "crate-digger"), "Connected: source")

            assertContains(graph.run("platform-sync", "bandcamp"), "Completed")
            val tracks = graph.run("tracks")
            assertContains(tracks, "Song 10")
            assertContains(tracks, "Song 20")

            // After this, the re-sync must add album 3, which shows up as "Song 30".
            wishlist = listOf(2L, 3L)
            graph.run("platform-sync", "bandcamp")
            assertContains(graph.run("tracks"), "Song 30")
            // single() also checks that the repeated connects and syncs left exactly one Bandcamp
            // source.
            val source = runBlocking { graph.koin.get<SourceRepository>().getByType(SourceType.Bandcamp).single().source }
            // The source ends up with one tag snapshot per Bandcamp list: one for the collection
            // and one for the wishlist.
            assertEquals(setOf("Collection", "Wishlist"), runBlocking { graph.koin.get<TagSnapshotRepository>().namesFor(source) })

            // A failed sync fails the command.
            gone = true
            assertContains(graph.run("platform-sync", "bandcamp", status = 1), "Sync failed")
        }
    }

    @Test
    fun `full access signs in through Bandcamp's Subsonic API while its dev option is on`() {
        graph().use { graph ->
            assertContains(graph.run("bandcamp-full-access", "fan", "secret", status = 1), "BandcampUnavailable")

            graph.koin.get<DevOptionsFlagStore>().setBandcampSubsonicCollectionOverride(true)
            // first { it } suspends until the flag source emits true, so the next command sees the
            // override.
            runBlocking { graph.koin.get<DevOptionsFlagStateSource>().bandcampSubsonicCollectionEnabled.first { it } }

            assertContains(graph.run("bandcamp-full-access", "fan", "secret"), "Connected: Bandcamp full access")
            // The command itself must leave the manager in the Connected state.
            assertIs<ConnectionState.Connected>(graph.koin.get<BandcampFullAccessManager>().currentAccountState)
        }
    }
}
