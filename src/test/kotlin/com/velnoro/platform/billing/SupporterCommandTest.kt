package com.velnoro.platform.billing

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

class SupporterCommandTest {
    @TempDir
    lateinit var dir: File

    private val backend = StandInBackend()

    @AfterEach
    fun tearDown() {
        stopProgramGraph()
        backend.close()
    }

    @Test
    fun `checkout takes a monthly amount for a yearly plan and names an amount outside the offer's range`() {
        val koin = startProgramGraph(File(dir, "laptop"), backend, deviceStores())
        runBlocking { koin.signInOnDevice(backend, "vic@example.org", paid = false) }
        val out = ByteArrayOutputStream()
        val err = ByteArrayOutputStream()
        fun run(vararg words: String) = runCommand(koin, words.toList(), PrintStream(out, true), PrintStream(err, true))

        assertEquals(0, run("checkout", "year", "5"), err.toString())
        assertContains(out.toString(), "Checkout opened: ")
        assertEquals(1, run("checkout", "month", "1"))
        assertContains(err.toString(), "outside the offer's range")
    }
}
