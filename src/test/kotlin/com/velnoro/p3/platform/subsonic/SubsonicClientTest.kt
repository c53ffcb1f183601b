/*
 * Checks SubsonicClient against a Ktor MockEngine that records each request into requests and
 * answers from a per-test lambda. Each test builds its client through client(), and JUnit makes a
 * fresh class instance per test, so the request list starts empty every time. The fixed
 * credentials give a known token. Against that token the tests check the signed query parameters,
 * the JSON parsing of search results and the locally built stream URL. They also check the mapping
 * of failed answers and HTTP errors onto SubsonicException subtypes, and the unauthenticated
 * server probe.
 */
package com.velnoro.p3.platform.subsonic

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.MockRequestHandleScope
import io.ktor.client.engine.mock.respond
import io.ktor.client.request.HttpRequestData
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.Url
import io.ktor.http.headersOf
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SubsonicClientTest {
    private val server = "https://music.example.org/"
    /**
     * ignoreUnknownKeys makes the parser skip any answer field the target class does not declare
     * instead of failing, and isLenient relaxes the parser's quoting rules.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    // The Subsonic API's own example: password "sesame" with salt "c19b2d".
    private val auth = SubsonicCredentials.create("alice", "sesame", "c19b2d")

    /**
     * Every request the mock engine receives is appended here in order, so a test can count calls
     * or prove that none were made.
     */
    private val requests = mutableListOf<HttpRequestData>()

    /**
     * The engine logs the request before handing it to answer, so the request is recorded even
     * when answer asserts on it or throws.
     */
    private fun client(answer: MockRequestHandleScope.(HttpRequestData) -> io.ktor.client.request.HttpResponseData) =
        SubsonicClient(
            HttpClient(MockEngine { request -> requests += request; answer(request) }),
            json,
        )

    /**
     * Sets the content type to application/json; the HTML cases below call respond directly
     * without it.
     */
    private fun MockRequestHandleScope.jsonAnswer(body: String, status: HttpStatusCode = HttpStatusCode.OK) =
        respond(body, status, headersOf(HttpHeaders.ContentType, "application/json"))

    @Test
    fun `token is md5 of password and salt as the Subsonic API defines it`() {
        // The expected token is a fixed hex digest, so any change to how salt and password are
        // joined or encoded breaks this line.
        assertEquals("26173f5d85f8be04e90b03b8f2fc8496", auth.token)
        // A map compare, so the test fails on any key beyond u, t and s as well as on a missing
        // one.
        assertEquals(mapOf("u" to "alice", "t" to auth.token, "s" to "c19b2d"), auth.queryParameters())
    }

    @Test
    fun `search sends the signed search3 request and reads its songs`() = runTest {
        // The handler checks the whole query: the auth keys, f=json, the search text, songCount
        // taken from the limit argument and albumCount fixed at 0.
        val api = client { request ->
            assertEquals(HttpMethod.Get, request.method)
            assertEquals("/rest/search3.view", request.url.encodedPath)
            val q = request.url.parameters
            assertEquals("alice", q["u"])
            assertEquals("26173f5d85f8be04e90b03b8f2fc8496", q["t"])
            assertEquals("c19b2d", q["s"])
            assertEquals("json", q["f"])
            assertEquals("blue monday", q["query"])
            assertEquals("5", q["songCount"])
            assertEquals("0", q["albumCount"])
            // The second song has a numeric id and no artist, duration or isrc; the test expects
            // that id read as the string 42, so ids of either JSON type are accepted.
            jsonAnswer(
                """{"subsonic-response":{"status":"ok","version":"1.16.1","searchResult3":{"song":[
                   {"id":"s1","title":"Blue Monday","artist":"New Order","duration":448,"isrc":["GBAAP8300001"]},
                   {"id":42,"title":"Blue Monday '88"}]}}}""",
            )
        }

        val songs = api.searchSongs(server, auth, "blue monday", 5)

        assertEquals(listOf("s1", "42"), songs.map { it.id })
        assertEquals("New Order", songs[0].artist)
        assertEquals(448, songs[0].duration)
        assertEquals(listOf("GBAAP8300001"), songs[0].isrc)
        // One search makes exactly one request; a retry or a second call would raise the count.
        assertEquals(1, requests.size)
    }

    @Test
    fun `stream URL is signed and asks for the raw file only when the original is preferred`() {
        // A handler that throws makes any network use fail the test, and the final check on
        // requests proves the URL is built without a call.
        val api = client { error("streamUrl must not call the server") }

        // preferOriginal true adds format=raw, while false leaves the format parameter out
        // entirely.
        val original = Url(api.streamUrl(server, auth, "s1", preferOriginal = true))
        val transcoded = Url(api.streamUrl(server, auth, "s1", preferOriginal = false))

        // The server string ends in a slash, yet the path is exactly /rest/stream.view with no
        // doubled slash.
        assertEquals("music.example.org", original.host)
        assertEquals("/rest/stream.view", original.encodedPath)
        assertEquals("s1", original.parameters["id"])
        assertEquals(auth.token, original.parameters["t"])
        assertEquals("c19b2d", original.parameters["s"])
        assertEquals("raw", original.parameters["format"])
        assertNull(transcoded.parameters["format"])
        assertTrue(requests.isEmpty())
    }

    @Test
    fun `failed answers and HTTP errors become the matching SubsonicException`() = runTest {
        // Errors arrive inside a 200 answer with status failed, and the client is expected to
        // raise ErrorResponseException carrying error.code.
        val wrongPassword = client {
            jsonAnswer("""{"subsonic-response":{"status":"failed","version":"1.16.1","error":{"code":40,"message":"Wrong username or password"}}}""")
        }
        val refused = assertFailsWith<SubsonicException.ErrorResponseException> { wrongPassword.checkAuth(server, auth) }
        assertEquals(40, refused.code)
        // Code 40 counts as an auth error, while code 70 below does not.
        assertTrue(refused.isAuthError)

        val notFound = client {
            jsonAnswer("""{"subsonic-response":{"status":"failed","version":"1.16.1","error":{"code":70,"message":"Not found"}}}""")
        }
        assertFalse(assertFailsWith<SubsonicException.ErrorResponseException> { notFound.fetchAlbum(server, auth, "a1") }.isAuthError)

        // A non-2xx status becomes HttpStatusException with the numeric status, here 502.
        val down = client { respond("bad gateway", HttpStatusCode.BadGateway) }
        assertEquals(502, assertFailsWith<SubsonicException.HttpStatusException> { down.checkAuth(server, auth) }.code)

        // A 200 answer that is not JSON, such as a login page, becomes UnexpectedResponseException
        // rather than a raw parse error.
        val html = client { respond("<html>login</html>", HttpStatusCode.OK) }
        assertFailsWith<SubsonicException.UnexpectedResponseException> { html.checkAuth(server, auth) }
    }

    @Test
    fun `unauthenticated ping tells a Subsonic server from another host`() = runTest {
        // fetchServerInfo sends no credentials, and the handler fails the test if u or t is
        // present.
        val subsonic = client { request ->
            assertNull(request.url.parameters["u"])
            assertNull(request.url.parameters["t"])
            // The status is failed with error code 10, yet info is still returned, since version,
            // type, serverVersion and openSubsonic sit at the top level whatever the status.
            jsonAnswer("""{"subsonic-response":{"status":"failed","version":"1.16.1","type":"navidrome","serverVersion":"0.53","openSubsonic":true,"error":{"code":10}}}""")
        }
        val info = subsonic.fetchServerInfo(server)
        assertEquals(SubsonicServerInfo("1.16.1", "navidrome", "0.53", openSubsonic = true), info)

        val website = client { respond("<html></html>", HttpStatusCode.OK) }
        // A host answering HTML gives null instead of an exception, which is how a caller tells it
        // is not a Subsonic server.
        assertNull(website.fetchServerInfo(server))
    }
}
