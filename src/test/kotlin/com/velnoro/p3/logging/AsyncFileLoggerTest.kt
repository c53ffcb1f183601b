/*
 * Checks AsyncFileLogger and RotatingLogFile. The logger queues lines and writes them to app.log
 * in batches from a coroutine on the given scope. The first test therefore polls the file until
 * its last line lands, and the second relies on close to write what is still queued. A fixed clock
 * makes the leading timestamp of each line predictable. The rotation test uses tiny size limits to
 * watch lines shift through the numbered slots.
 */
package com.velnoro.p3.logging

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes

class AsyncFileLoggerTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun `log lines reach the file in order with level and tag`() {
        val scope = CoroutineScope(Dispatchers.IO)
        // A 1 ms flush interval sends batches out almost at once; the loop below still waits up to
        // five seconds.
        val logger = AsyncFileLogger(dir.path, scope = scope, clock = { 1700L }, flushIntervalMs = 1.milliseconds)
        logger.info("Net", "ok")
        logger.warn("Sync") { "slow" }
        logger.errorWithThrowable("Db", "failed", IllegalStateException("locked"))

        val file = File(dir, "app.log")
        val deadline = System.currentTimeMillis() + 5_000
        // The write happens on another thread, so the test polls for the last line, E/Db, before
        // reading the file.
        while (System.currentTimeMillis() < deadline && !(file.isFile && file.readText().contains("E/Db"))) Thread.sleep(20)
        scope.cancel()

        val lines = file.readLines()
        assertEquals("1700 I/Net: ok", lines[0])
        assertEquals("1700 W/Sync: slow", lines[1])
        assertTrue(lines[2].startsWith("1700 E/Db: failed :: java.lang.IllegalStateException: locked"))
    }

    @Test
    fun `closing writes the lines still queued between batches`() {
        val scope = CoroutineScope(Dispatchers.IO)
        // With a one-minute interval, line two is still queued when close runs, so only close can
        // put it in the file.
        val logger = AsyncFileLogger(dir.path, scope = scope, clock = { 1L }, flushIntervalMs = 1.minutes)
        logger.info("Boot", "one")
        Thread.sleep(200)
        logger.info("Boot", "two")
        logger.close()
        scope.cancel()

        assertEquals(listOf("1 I/Boot: one", "1 I/Boot: two"), File(dir, "app.log").readLines())
    }

    @Test
    fun `a full file rotates to the older slots and the oldest is dropped`() {
        val file = RotatingLogFile(dir.path, "app", maxFileBytes = 10, fileCount = 3)
        // Each line takes 5 bytes with its newline, so two fill the 10-byte limit, and the third
        // rotates the files: app.log moves to .1 and .1 to .2. With fileCount 3, the pair aaaa and
        // bbbb falls off the end after the third rotation.
        file.append(listOf("aaaa", "bbbb", "cccc", "dddd", "eeee", "ffff", "gggg"))

        assertEquals("gggg\n", File(dir, "app.log").readText())
        assertEquals("eeee\nffff\n", File(dir, "app.log.1").readText())
        assertEquals("cccc\ndddd\n", File(dir, "app.log.2").readText())

        // A new writer over the same folder goes on from the live file.
        RotatingLogFile(dir.path, "app", maxFileBytes = 10, fileCount = 3).append(listOf("hh"))
        // The live file holds 5 bytes, so the 3-byte hh line fits under the limit without
        // rotating.
        assertEquals("gggg\nhh\n", File(dir, "app.log").readText())
    }
}
