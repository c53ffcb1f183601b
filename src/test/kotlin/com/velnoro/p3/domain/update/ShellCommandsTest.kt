/*
 * Runs shell start commands against full program graphs. The Koin.run helper finds a command by
 * its first word and collects what the command prints, much as LibraryKoin.run does for catalog
 * commands. The tests use a library graph in LibraryKoin and a ProgramGraph whose HTTP responses
 * come from a mock engine, and each closes its graph through use.
 */
package com.velnoro.p3.domain.update

import com.velnoro.p3.analytics.crash.CrashMechanism
import com.velnoro.p3.analytics.crash.CrashReporter
import com.velnoro.p3.analytics.crash.StoredCrashEvent
import com.velnoro.p3.domain.library.LibraryKoin
import com.velnoro.p3.platform.tangle.TangleDirectoryResolver
import com.velnoro.testing.ProgramGraph
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpHeaders
import io.ktor.http.headersOf
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.koin.core.Koin
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ShellCommandsTest {
    @TempDir
    lateinit var dir: File

    /**
     * The words are passed already split, so an argument may contain spaces. Unlike
     * LibraryKoin.run, this helper looks up shellStartCommands.
     */
    private fun Koin.run(vararg words: String) = ByteArrayOutputStream().also { out ->
        shellStartCommands.first { it.name == words[0] }.run(this, words.drop(1), PrintStream(out, true))
    }.toString()

    @Test
    fun `flowfield prints the layout of the library as it is now, not the one built before`() = LibraryKoin(dir).use { library ->
        assertContains(library.koin.run("flowfield", "60"), "0 anchors, 0 tracks, 0 orphans")
        library.save("a.wav", "A", "X")
        library.save("b.wav", "B", "Y")
        // The second call sees the two tracks saved after the first call.
        assertContains(library.koin.run("flowfield", "60"), "2 orphans")
    }

    @Test
    fun `update-install hands the found update to the bound updater, which sends this install to the download page`() {
        val latest = """{"version":"99.0.0","published_at":"2026-12-01T00:00:00Z"}"""
        // Every HTTP request in this graph is answered with the same JSON, which reports version
        // 99.0.0.
        ProgramGraph(dir) { respond(latest, headers = headersOf(HttpHeaders.ContentType, "application/json")) }.use { graph ->
            val out = graph.koin.run("update-install", "60")
            assertContains(out, "Update 99.0.0 for this install")
            // The found update is reported, and for this install the run prints that it is not
            // installed in the app.
            assertContains(out, "Not installed in the app")
        }
    }

    @Test
    fun `an error reported in the app is stored as a crash event and kept while analytics is off`(): Unit = LibraryKoin(dir).use { library ->
        val stored = File(TangleDirectoryResolver.tangleDataDir(), "crash-reports.jsonl").apply { delete() }
        val crashes = library.koin.get<CrashReporter>()
        crashes.report(IllegalStateException("boom"), CrashMechanism("app_scope", "error", handled = false))
        val event = StoredCrashEvent.parse(stored.readLines().single())!!
        // The exception's type and message are stored under $exception_list, a JSON array with one
        // entry for this error.
        val exception = event.properties.getValue("\$exception_list").jsonArray.single().jsonObject
        assertEquals("IllegalStateException", exception.getValue("type").jsonPrimitive.content)
        assertEquals("boom", exception.getValue("value").jsonPrimitive.content)
        // With analytics off, nothing is sent and the stored file stays in place.
        assertEquals(0, crashes.sendStored())
        assertTrue(stored.isFile)
        // Deleted at the end so that no later test finds this event.
        stored.delete()
    }
}
