/*
 * Checks single-instance locking and the file-based handoff of links between instances.
 * InstanceLock.tryAcquire takes the lock under a root with a wait limit. InstanceHandoff sends a
 * link by leaving a file in its directory, and the receiver takes requests either through listen
 * or through drain. The drain test writes handoff files by hand to fix their order, their content
 * and one partial file.
 */
package com.velnoro.p3.domain.update

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import kotlin.io.path.listDirectoryEntries
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

class InstanceHandoffTest {
    @TempDir
    lateinit var root: Path

    @Test
    fun `a second instance finds the lock held and hands its link to the first`() {
        val first = InstanceLock()
        assertTrue(first.tryAcquire(root, 1.seconds))
        // A second lock on the same root, while the first is still held, gives up after 300 ms.
        assertFalse(InstanceLock().tryAcquire(root, 300.milliseconds))

        val received = CompletableFuture<String?>()
        InstanceHandoff(root.resolve("handoff")).listen { received.complete(it) }
        val link = "tangle://invite/abc123"
        assertTrue(InstanceHandoff(root.resolve("handoff")).send(link, 5.seconds))
        // The listener gets the exact link that was sent, within the 5-second send limit.
        assertEquals(link, received.get(5, java.util.concurrent.TimeUnit.SECONDS))
    }

    @Test
    fun `drain delivers each request once, oldest first, and a null link round-trips`() {
        val dir = root.resolve("handoff")
        val receiver = InstanceHandoff(dir)
        // Draining a directory that does not exist yet returns an empty list.
        assertEquals(emptyList(), receiver.drain())

        // Not consumed within the timeout: the sender takes its file back.
        assertFalse(InstanceHandoff(dir).send("tangle://first", 0.milliseconds))
        // After the refused send, the directory exists but no file is left in it.
        assertEquals(emptyList(), dir.listDirectoryEntries())

        Files.createDirectories(dir)
        Files.writeString(dir.resolve("a.handoff"), "tangle://older\n")
        // Dated far in the past, so a.handoff is older than b.handoff, which gets the current
        // time.
        Files.setLastModifiedTime(dir.resolve("a.handoff"), java.nio.file.attribute.FileTime.fromMillis(1_000))
        // A handoff file with empty content is delivered with a null link.
        Files.writeString(dir.resolve("b.handoff"), "")
        // A .partial file is not a request, so drain skips it and leaves it in place.
        Files.writeString(dir.resolve("c.partial"), "tangle://half-written")

        // Drain returns requests oldest first, and a second drain finds nothing because each one
        // is delivered only once.
        assertEquals(listOf("tangle://older", null), receiver.drain().map { it.link })
        assertEquals(emptyList(), receiver.drain())
        assertTrue(Files.exists(dir.resolve("c.partial")))
    }
}
