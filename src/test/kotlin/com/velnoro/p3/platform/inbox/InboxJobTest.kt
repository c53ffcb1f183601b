/*
 * Tests InboxClient end to end against a StandInBackend and a local CIO server that builds an RSS
 * feed from feedItems on each request. The backend reads the feed from that server, so changing
 * feedItems between calls changes what the next check finds. Each test signs in its own user for
 * tokens, and tearDown closes the backend and stops the feed server.
 */
package com.velnoro.p3.platform.inbox

import com.velnoro.p3.api.inbox.InboxFollowRequest
import com.velnoro.stubs.backend.StandInBackend
import io.ktor.http.ContentType
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class InboxJobTest {
    private val backend = StandInBackend()
    private var feedItems = listOf("Night Drive EP", "Low Tide")
    /**
     * Port 0 lets the OS choose a free port, and start() runs in the initializer, so each test
     * instance has its own running server.
     */
    private val feedServer = embeddedServer(CIO, port = 0, host = "127.0.0.1") {
        routing {
            get("/feed.xml") {
                // Each item's title, link and guid all come from its name, so adding a name adds
                // exactly one new item.
                val entries = feedItems.joinToString("") { "<item><title>$it</title><link>https://label.example/$it</link><guid>$it</guid></item>" }
                call.respondText("<rss version=\"2.0\"><channel><title>Quiet Label</title><link>https://label.example</link>$entries</channel></rss>", ContentType.Application.Rss)
            }
        }
    }.start()
    /**
     * The real port can only be read after the server starts, because port 0 was requested.
     */
    private val feedUrl = "http://127.0.0.1:" + runBlocking { feedServer.engine.resolvedConnectors().first().port } + "/feed.xml"

    @AfterTest
    fun tearDown() {
        backend.close()
        // The server gets a 100 ms grace period and a 1000 ms timeout to stop.
        feedServer.stop(100, 1000)
    }

    @Test
    fun `follow a feed and list its releases through the program's inbox client`() = runBlocking {
        val client = InboxClient(backend.http, backend.environment, backend.signIn("ed@example.org").tokens)
        val follow = client.follow(InboxFollowRequest(address = feedUrl, protocol = "rss", url = feedUrl)).getOrThrow()
        assertEquals("Quiet Label", follow.name)

        val snapshot = client.getSnapshot().getOrThrow()
        assertEquals(listOf(follow.id), snapshot.follows.map { it.id })
        assertEquals(setOf("Night Drive EP", "Low Tide"), snapshot.entries.map { it.title }.toSet())

        // A check adds only what the feed gained since.
        feedItems = feedItems + "Third Record"
        // The check runs after "Third Record" is added, so the snapshot grows from 2 entries to 3.
        client.checkFollow(follow.id).getOrThrow()
        assertEquals(3, client.getSnapshot().getOrThrow().entries.size)
    }

    @Test
    fun `an address that is no feed is refused and follows nothing`() = runBlocking {
        val client = InboxClient(backend.http, backend.environment, backend.signIn("fa@example.org").tokens)
        // The url points to a path with no route, so the local server does not serve a feed there.
        // The backend refuses the follow with 422 and the code not_a_feed.
        val error = assertIs<HttpStatusException>(client.follow(InboxFollowRequest(feedUrl, "rss", feedUrl.replace("feed.xml", "nothing"))).exceptionOrNull())
        assertEquals(422, error.status)
        assertEquals("not_a_feed", error.code)
        // The refused follow leaves the user with no follows at all.
        assertEquals(emptyList(), client.getSnapshot().getOrThrow().follows)
    }
}
