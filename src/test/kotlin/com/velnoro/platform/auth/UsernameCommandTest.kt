/*
 * Drives the username and whoami commands through runCommand in a program graph started for one
 * signed-in device, reading their exit codes and captured output. tearDown stops the program graph
 * before closing the backend.
 */
package com.velnoro.platform.auth

import com.velnoro.app.runCommand
import com.velnoro.stubs.backend.StandInBackend
import com.velnoro.stubs.backend.deviceStores
import com.velnoro.stubs.backend.signInOnDevice
import com.velnoro.stubs.backend.startProgramGraph
import com.velnoro.stubs.backend.stopProgramGraph
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import kotlin.test.assertContains
import kotlin.test.assertEquals

class UsernameCommandTest {
    @TempDir
    lateinit var dir: File

    private val backend = StandInBackend()

    @AfterEach
    fun tearDown() {
        stopProgramGraph()
        backend.close()
    }

    @Test
    fun `the username command sets the account's name once and refuses an invalid one`() {
        val koin = startProgramGraph(File(dir, "laptop"), backend, deviceStores())
        runBlocking { koin.signInOnDevice(backend, "una@example.org", paid = false) }
        val out = ByteArrayOutputStream()
        val err = ByteArrayOutputStream()
        // Both streams keep growing over every run, so later assertions search all the output so
        // far.
        fun run(vararg words: String) = runCommand(koin, words.toList(), PrintStream(out, true), PrintStream(err, true))

        // Exit code 1 refuses a one-letter name and a name of two words, before any name is set.
        assertEquals(1, run("username", "a"))
        assertEquals(1, run("username", "has", "space"))
        // The name is given with a leading @; err is passed as the failure message so a refusal
        // shows why.
        assertEquals(0, run("username", "@una_dj"), err.toString())
        assertEquals(0, run("whoami"))
        assertContains(out.toString(), "@una_dj")
        // Once a name is set, a second one is refused with exit code 1 and an already changed
        // message.
        assertEquals(1, run("username", "una_two"))
        assertContains(err.toString(), "already changed")
    }
}
