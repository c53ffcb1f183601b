/*
 * Checks the live change feed from createChangeFeed: a subscriber collects the first SyncScope
 * that changesFor emits for a folder path while the test writes files under it. A new visible file
 * deep in the tree must arrive as a path set naming just that file. A path that is a regular file
 * must emit nothing.
 */
package com.velnoro.domain.sync.live

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertNull

class FolderChangeWatcherTest {

    private val feed = createChangeFeed(MutableStateFlow(true))

    @Test
    fun `a new file in a nested folder is reported by path and hidden files are not`(@TempDir dir: File) = runBlocking {
        val nested = File(dir, "Artist/Album").apply { mkdirs() }
        // Collection starts before any file is written, so the first emission is whatever the
        // later writes cause.
        val first = async(Dispatchers.IO) { feed.changesFor(dir.path).first() }
        // Give the watcher time to register the tree.
        delay(500)
        File(nested, ".DS_Store").writeText("x")
        // If the hidden file were reported, first() would already hold it and the assertion below
        // would fail.
        delay(300)
        val song = File(nested, "song.flac").apply { writeText("audio") }

        val scope = withTimeout(15_000) { first.await() }

        assertEquals(SyncScope.Paths(setOf(song.path)), scope)
    }

    @Test
    fun `a path that is not a folder emits nothing`(@TempDir dir: File) = runBlocking {
        val file = File(dir, "song.mp3").apply { writeText("x") }

        // Null means no scope arrived within 700 ms.
        val scope = withTimeoutOrNull(700) { feed.changesFor(file.path).first() }

        assertNull(scope)
    }
}
