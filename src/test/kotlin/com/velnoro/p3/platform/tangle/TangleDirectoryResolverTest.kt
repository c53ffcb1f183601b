/*
 * Checks how the data folder and the library database path are chosen. The inputs are a user-set
 * root in TanglePreferences, the tangle.db.path system property, and the per-OS default from
 * resolveForPlatform. The first test changes global state, so it saves and restores both the root
 * and the property in finally.
 */
package com.velnoro.p3.platform.tangle

import com.velnoro.p3.data.room.resolveDesktopDbPath
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Path
import kotlin.test.assertEquals

class TangleDirectoryResolverTest {

    @Test
    fun `a chosen data folder moves the library database`(@TempDir dir: File) {
        val savedRoot = TanglePreferences.tangleRoot
        val savedDbPath = System.clearProperty("tangle.db.path")
        try {
            // The padding spaces are trimmed, so tangleDataDir returns dir.path unchanged.
            TanglePreferences.tangleRoot = "  ${dir.path}  "

            assertEquals(dir.path, TangleDirectoryResolver.tangleDataDir())
            // With no property set, the database is tangle.db inside the data folder, given as an
            // absolute path.
            assertEquals(File(dir, "tangle.db").absolutePath, resolveDesktopDbPath())

            // An explicit database path wins over the data folder.
            System.setProperty("tangle.db.path", File(dir, "other.db").path)
            assertEquals(File(dir, "other.db").path, resolveDesktopDbPath())
        } finally {
            TanglePreferences.tangleRoot = savedRoot
            // Restores the property exactly: removed if it was absent before, otherwise set back
            // to its old value.
            if (savedDbPath == null) System.clearProperty("tangle.db.path") else System.setProperty("tangle.db.path", savedDbPath)
        }
    }

    @Test
    fun `the platform default follows the OS and its environment`(@TempDir dir: File) {
        val home = dir.toPath().resolve("home")
        val xdg = dir.toPath().resolve("xdg").toAbsolutePath().toString()
        // The last argument is a suffix appended to the folder name, so Linux gives tangle-beta
        // and Windows gives Tangle-beta.
        fun resolve(os: String, xdgHome: String? = null, localAppData: String? = null): Path =
            TangleDirectoryResolver.resolveForPlatform(os, home, xdgHome, localAppData, "-beta")

        assertEquals(Path.of(xdg, "tangle-beta"), resolve("Linux", xdgHome = xdg))
        // A relative XDG_DATA_HOME is ignored.
        assertEquals(home.resolve(".local/share/tangle-beta"), resolve("Linux", xdgHome = "relative/data"))
        assertEquals(home.resolve("AppData/Local/Tangle-beta"), resolve("Windows 11"))
        // macOS ignores XDG_DATA_HOME and uses a dot folder in home.
        assertEquals(home.resolve(".tangle-beta"), resolve("Mac OS X", xdgHome = xdg))

        // An existing dot folder wins over the platform default.
        home.resolve(".tangle-beta").toFile().mkdirs()
        assertEquals(home.resolve(".tangle-beta"), resolve("Linux", xdgHome = xdg))
    }
}
