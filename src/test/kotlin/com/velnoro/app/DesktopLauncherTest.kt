/*
 * Each test calls one helper directly with fixed inputs: folder names, a library path and
 * existence flags, or a tag string. No folder is scanned, no app is launched and nothing is
 * checked on disk.
 */
package com.velnoro.app

import com.velnoro.app.data.file.TextSanitizer
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The desktop helpers: which installed Rekordbox is launched, and how Music or iTunes is opened on a Mac. */
class DesktopLauncherTest {
    @Test
    fun `the newest Rekordbox version folder wins, other folders are ignored`() {
        // Case is ignored when folders are matched, so 7.0 beats 6.8.5. The folder with a beta
        // suffix and the Tools folder are not counted as versions.
        assertEquals("Rekordbox 7.0", latestVersionFolder(listOf("rekordbox 6.8.5", "Rekordbox 7.0", "rekordbox 7.0 beta", "Tools")))
        // 6.10 beats 6.9.9, so version parts compare as numbers, not as text.
        assertEquals("rekordbox 6.10", latestVersionFolder(listOf("rekordbox 6.9.9", "rekordbox 6.10")))
        // A bare name with no version gives null.
        assertNull(latestVersionFolder(listOf("rekordbox", "Tools")))
    }

    @Test
    fun `Music is preferred over iTunes and a missing path is left out`() {
        // Music is named before iTunes when both exist, and the path is added only when pathExists
        // is true. With neither app present, Music is still named.
        assertEquals(listOf("-a", "Music", "/x/Library.xml"), buildMusicArguments("/x/Library.xml", hasMusic = true, hasItunes = true, pathExists = true))
        assertEquals(listOf("-a", "iTunes"), buildMusicArguments("/x/Library.xml", hasMusic = false, hasItunes = true, pathExists = false))
        assertEquals(listOf("-a", "Music"), buildMusicArguments(null, hasMusic = false, hasItunes = false, pathExists = false))
    }

    @Test
    fun `a tag with mis-decoded accents keeps its characters that one byte can't hold`() {
        // Only the kept CJK character is checked here, not how the accented part comes out.
        assertTrue("夏" in TextSanitizer.sanitize("Ã©tÃ© 夏"))
    }
}
