package com.velnoro.p3.domain.update

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.FileTime
import java.util.UUID
import kotlin.concurrent.thread
import kotlin.io.path.name
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

// A second instance drops a small `.handoff` file into `directory`; the
// running instance polls that directory and passes each link on.
class InstanceHandoff(private val directory: Path) {

    // Sender: writes the link into a uniquely named `.partial` file and then
    // atomically renames it to its final `.handoff` name, so the polling
    // receiver never observes a half-written file. Waits for the receiver to
    // consume (delete) the file, up to `timeout`. Returns true if it was
    // consumed; otherwise deletes the file itself and returns false.
    fun send(link: String?, timeout: Duration): Boolean {
        // A missing directory is created here, so the first sender also creates the folder that
        // drain() and listen() poll.
        Files.createDirectories(directory)
        val id = UUID.randomUUID().toString()
        val partial = directory.resolve("$id.partial")
        val handoff = directory.resolve("$id.handoff")
        // A null link is written as an empty file, and drain() turns an empty body back into null.
        Files.writeString(partial, link ?: "")
        Files.move(partial, handoff, StandardCopyOption.ATOMIC_MOVE)
        val deadline = System.nanoTime() + timeout.inWholeNanoseconds
        while (System.nanoTime() < deadline) {
            if (!Files.exists(handoff)) return true
            Thread.sleep(pollInterval.inWholeMilliseconds)
        }
        // Not consumed within the timeout: remove it. If it is already gone,
        // the receiver took it after all.
        return !Files.deleteIfExists(handoff)
    }

    // Receiver: drains every `.handoff` file currently present, oldest first.
    fun drain(): List<HandoffRequest> {
        // With no directory yet, nothing can have been sent, and Files.list would throw.
        if (!Files.isDirectory(directory)) return emptyList()
        return Files.list(directory)
            .use { paths -> paths.filter { it.isHandoffFile() }.toList() }
            .sortedBy { it.lastModifiedOrNull() }
            .mapNotNull { path ->
                val raw = runCatching { Files.readString(path).trim() }.getOrNull() ?: return@mapNotNull null
                // Only the caller whose delete succeeds reports the request, so two drains racing
                // over one file deliver it once. The sender then sees the file gone and returns
                // true.
                if (!Files.deleteIfExists(path)) return@mapNotNull null
                HandoffRequest(link = raw.ifEmpty { null })
            }
    }

    // Receiver: starts a daemon thread that calls `onLine` for every drained
    // request, polling at a fixed interval. Swallows per-iteration failures so
    // a transient filesystem error can't kill the polling loop itself.
    fun listen(onLine: (String?) -> Unit) {
        thread(isDaemon = true, name = "instance-handoff", start = true) {
            while (true) {
                runCatching { drain().forEach { onLine(it.link) } }
                Thread.sleep(pollInterval.inWholeMilliseconds)
            }
        }
    }

    /**
     * `.partial` files are skipped, so a link still being written is never read.
     */
    private fun Path.isHandoffFile(): Boolean = name.endsWith(".handoff")

    private fun Path.lastModifiedOrNull(): FileTime? =
        runCatching { Files.getLastModifiedTime(this) }.getOrNull()

    private companion object {
        val pollInterval: Duration = 250.milliseconds
    }
}
