/*
 * Runs the subsonic-connect start command against a fake Funkwhale server and plays the browser's
 * part in its OAuth sign-in. The command runs on its own thread and prints an address. The test
 * reads the state from that address and calls the local callback with a code, after which the
 * command exchanges the code and saves the account.
 */
package com.velnoro.music.platform.opensubsonic

import com.velnoro.p3.platform.spotify.platformsAStartCommands
import com.velnoro.testing.ProgramGraph
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.toByteArray
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.URI
import kotlin.concurrent.thread
import kotlin.test.assertContains

/** A Funkwhale server is connected with its own OAuth sign-in, whose code comes back on this machine. */
class FunkwhaleConnectTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `subsonic-connect with funkwhale signs in through the server's page and keeps the account`() {
        val json = headersOf(HttpHeaders.ContentType, "application/json")
        // Ping identifies the server as funkwhale, and app registration returns a client id and
        // secret. The token endpoint only grants a token when the body carries code=code-1, so a
        // wrong or missing code fails the sign-in.
        ProgramGraph(dir) { request ->
            when (request.url.encodedPath) {
                "/rest/ping.view" -> respond("""{"subsonic-response":{"status":"ok","version":"1.16.1","type":"funkwhale"}}""", headers = json)
                "/api/v1/oauth/apps/" -> respond("""{"client_id":"cid","client_secret":"secret"}""", headers = json)
                "/api/v1/oauth/token/" ->
                    if ("code=code-1" in String(request.body.toByteArray())) respond("""{"access_token":"fw-access"}""", headers = json)
                    else respond("{}", HttpStatusCode.BadRequest, json)
                "/api/v2/tracks/" -> respond("""{"next":null,"results":[]}""", headers = json)
                else -> respond("{}", HttpStatusCode.NotFound, json)
            }
        }.use { graph ->
            val out = ByteArrayOutputStream()
            val command = platformsAStartCommands.first { it.name == "subsonic-connect" }
            // The command blocks until the callback arrives, so it cannot run on the test thread.
            val run = thread { command.run(graph.koin, listOf("https://fw.example.org", "alice", "sesame", "funkwhale"), PrintStream(out, true)) }
            // The user signs in on the printed page; the server sends the browser back with a code and the page's state.
            while ("Open this address" !in out.toString() && run.isAlive) Thread.sleep(50)
            // The state is copied up to the next & or whitespace; the callback must echo it.
            val state = Regex("state=([^&\\s]+)").find(out.toString())!!.groupValues[1]
            // readText sends the GET to the command's listener on port 8892 and waits for its
            // reply.
            URI("http://127.0.0.1:8892/callback?code=code-1&state=$state").toURL().readText()
            // Waits at most 30 seconds for the command to finish.
            run.join(30_000)
            assertContains(out.toString(), "Connected: source 1 alice@https://fw.example.org")
        }
    }
}
