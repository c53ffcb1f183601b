package com.velnoro.p3.platform.capture

import com.velnoro.app.domain.capture.CaptionSplitter
import com.velnoro.app.domain.capture.TrackTitleParser
import com.velnoro.stubs.backend.StandInBackend
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class CaptureJobTest {
    private val backend = StandInBackend()

    @AfterTest
    fun tearDown() = backend.close()

    @Test
    fun `capture a link through the program's capture client, for supporters only`() = runBlocking {
        val session = backend.signIn("gil@example.org")
        val client = KtorCaptureApiClient(backend.http, backend.environment, session.tokens, backend.logger)
        val link = "https://music.example/post/42"

        // Capture is a supporter feature: a free account is turned away.
        assertTrue(client.submitTextWithMode(link, "post-42", "FULL").isFailure)

        backend.store.setPaid(session.userId)
        assertEquals("post-42", client.submitTextWithMode(link, "post-42", "FULL").getOrThrow().submissionId)
        // Sending the same submission again is acknowledged, not doubled.
        assertEquals("post-42", client.submitTextWithMode(link, "post-42", "FULL").getOrThrow().submissionId)

        // The server asks the device to fetch the page; this one can't be reached, so the read ends failed.
        assertEquals("failed", client.readDevice("post-42").getOrThrow().status)
        assertTrue(client.deleteCapture("post-42").isSuccess)
    }

    @Test
    fun `share text led by a hashtag line still gives the song text below it`() {
        val parsed = TrackTitleParser.parse("#nowplaying\nsunday morning song https://music.example/t/9")
        assertEquals("sunday morning song", parsed?.title)
    }

    @Test
    fun `a caption of several lines after the likes header is kept whole`() {
        val parts = CaptionSplitter.split("12 likes, 3 comments - dj.mara on May 1, 2024: \"First line\nSecond line\".")
        assertEquals("@dj.mara", parts.handle)
        assertEquals("First line\nSecond line", parts.text)
    }
}
