/*
 * Checks two file-sync helpers. listAudioPathsByFolder groups audio paths by folder, and
 * splitArtistAndTitle chooses artist and title from the tags or else from the file name.
 */
package com.velnoro.p3.platform.filesync

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals

class FolderFilesTest {

    @Test
    fun `a folder scan groups audio files by folder and skips hidden and other files`(@TempDir dir: File) {
        // Each file holds placeholder text, so only the name and extension decide whether the scan
        // keeps it.
        fun touch(path: String) = File(dir, path).apply { parentFile.mkdirs(); writeText("x") }
        touch("B/02 Two.FLAC")
        touch("B/01 One.mp3")
        touch("B/cover.jpg")
        touch("A/track.m4a")
        touch("A/.hidden.mp3")
        touch(".trash/old.mp3")
        touch("loose.wav")
        // Backslashes are turned into slashes because the scan reports forward-slash paths on
        // every OS.
        val root = dir.absolutePath.replace('\\', '/')

        val byFolder = listAudioPathsByFolder(dir.path)

        assertEquals(
            mapOf(
                root to listOf("$root/loose.wav"),
                "$root/A" to listOf("$root/A/track.m4a"),
                "$root/B" to listOf("$root/B/01 One.mp3", "$root/B/02 Two.FLAC"),
            ),
            byFolder,
        )
        // The key order is checked too: the root comes first and then the subfolders by name, even
        // though B's files were created first.
        assertEquals(listOf(root, "$root/A", "$root/B"), byFolder.keys.toList())
        // A folder that does not exist yields an empty map and no exception.
        assertEquals(emptyMap(), listAudioPathsByFolder(File(dir, "none").path))
    }

    @Test
    fun `artist and title come from the tags or else from an Artist - Title name`() {
        // The arguments are title, artist and file name. When both tags are present they win, and
        // the file name is ignored.
        assertEquals("Tagged" to "Song", splitArtistAndTitle("Song", "Tagged", "X - Y"))
        assertEquals("Daft Punk" to "One More Time", splitArtistAndTitle(null, null, "Daft Punk - One More Time"))
        // An empty artist tag makes the title itself split on " - ".
        assertEquals("A" to "B", splitArtistAndTitle("A - B", "", "file"))
        // A blank title and no artist fall back to the file name, which has no separator, so the
        // artist stays null.
        assertEquals(null to "Untitled", splitArtistAndTitle("  ", null, "Untitled"))
    }
}
