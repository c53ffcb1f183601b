/*
 * Drives runStart with arguments, or with commands fed as input lines, and captures stdout and
 * stderr. Each test checks the exit code: 0 when every command succeeds and 1 when one of them
 * fails. stopGraph after each test drops the program graph that runStart built.
 */
package com.velnoro.app

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import com.velnoro.testing.stopGraph
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.assertContains
import kotlin.test.assertEquals

class MainTest {
    private val out = ByteArrayOutputStream()
    private val err = ByteArrayOutputStream()

    @AfterEach
    fun tearDown() = stopGraph()

    private fun start(args: List<String>, input: String = "") =
        runStart(args, input.reader().buffered(), PrintStream(out, true), PrintStream(err, true))

    @Test
    fun `help lists the commands and exits 0`() {
        assertEquals(0, start(listOf("help")))
        assertContains(out.toString(), "help")
    }

    @Test
    fun `an unknown command read from input prints the usage and fails the run`() {
        // help succeeds first, but one unknown command later makes the whole run exit 1. The usage
        // is then printed to err.
        assertEquals(1, start(emptyList(), "help\nno-such-command\n"))
        assertContains(err.toString(), "Unknown command: no-such-command")
        assertContains(err.toString(), "Usage:")
    }

    @Test
    fun `flag sets each dev option, a play-on switch and a live-sync key for the run, and flags prints what the program uses`() {
        // The unknown flag makes the run exit 1. The other flags still take effect, and flags
        // still prints the states.
        val input = "flag sound-similarity on\nflag play-on on\nflag live-sync-spotify off\nflag no-such-flag on\nflags\n"
        assertEquals(1, start(emptyList(), input))
        assertContains(err.toString(), "No flag that can be set: no-such-flag")
        // The flags command prints each line as a name and a state separated by one tab. Lines
        // that split into any other number of parts are dropped.
        val states = out.toString().lines().map { it.split("\t") }.filter { it.size == 2 }.associate { it[0] to it[1] }
        assertEquals("on", states["sound-similarity"])
        // spotify reads on even though no command here set it.
        assertEquals("on", states["spotify"])
        assertEquals("on", states["play-on"])
        // play-on-allowed stays off while play-on is on, so the two are reported separately.
        assertEquals("off", states["play-on-allowed"])
        assertEquals("off", states["live-sync-spotify"])
    }
}
