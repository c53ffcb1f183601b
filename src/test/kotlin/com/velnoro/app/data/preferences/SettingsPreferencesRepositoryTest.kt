/*
 * Runs the Settings-backed preferences repository over an in-memory Properties store. Each
 * repository() call builds a new instance over the same store, which acts as a later session
 * reading what the earlier one wrote. The roaming-change callback is a forwarder over an empty
 * Koin application.
 */
package com.velnoro.app.data.preferences

import com.russhwolf.settings.PropertiesSettings
import com.velnoro.p3.di.AppModules4
import com.velnoro.p3.domain.PreferencesRepository
import org.junit.jupiter.api.Test
import org.koin.dsl.koinApplication
import java.util.Properties
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SettingsPreferencesRepositoryTest {

    /**
     * JUnit makes a new test-class instance for each test, so the tests never share stored values.
     */
    private val store = PropertiesSettings(Properties())

    /**
     * By default the platform is ready and the class's shared store is used.
     */
    private fun repository(ready: Boolean = true, settings: PropertiesSettings = store): PreferencesRepository =
        SettingsPreferencesRepository(
            settings = settings,
            onRoamingValueChanged = AppModules4.RootSyncForwarder(koinApplication().koin),
            ready = ready,
        )

    @Test
    fun `values set are read back by the next session from the same store`() {
        repository().apply {
            setSpotifyRefreshToken("refresh-1")
            setAutoAnalyzeAfterSync(false)
            // The surrounding spaces are trimmed, as the read-back shows.
            setBackupsDirOverride("  /data/backups  ")
        }

        val next = repository()
        assertEquals("refresh-1", next.getSpotifyRefreshToken())
        assertFalse(next.getAutoAnalyzeAfterSync())
        assertEquals("/data/backups", next.getBackupsDirOverride())

        // Setting null removes the token, and a fresh repository then reads null.
        next.setSpotifyRefreshToken(null)
        assertNull(repository().getSpotifyRefreshToken())
    }

    @Test
    fun `unset and blank values fall back to their defaults`() {
        // An unset boolean reads true on a ready platform and false on an unready one.
        assertTrue(repository(ready = true).getAutoAnalyzeAfterSync())
        // The first start seeds the stored value, so an unready platform needs a store of its own.
        assertFalse(repository(ready = false, settings = PropertiesSettings(Properties())).getAutoAnalyzeAfterSync())
        assertEquals(PreferencesRepository.DEFAULT_REKORDBOX_LIB_PATH, repository().getRekordboxLibraryPath())

        val prefs = repository()
        // A path of blank spaces reads back as null, not as an empty path.
        prefs.setBackupsDirOverride("   ")
        assertNull(prefs.getBackupsDirOverride())
    }

    @Test
    fun `the Rekordbox path is kept as a folder and master db is added once`() {
        val prefs = repository()
        // Given the master.db file, only its folder is stored, and getMasterDbPath adds master.db
        // back.
        prefs.setRekordboxLibraryPath("/Users/me/Library/Pioneer/rekordbox/master.db")
        assertEquals("/Users/me/Library/Pioneer/rekordbox", prefs.getRekordboxLibraryPath())
        assertEquals("/Users/me/Library/Pioneer/rekordbox/master.db", prefs.getMasterDbPath())

        // The trailing slash is dropped before master.db is added, so the path has no double
        // slash.
        prefs.setRekordboxLibraryPath("/mnt/rb/")
        assertEquals("/mnt/rb/master.db", prefs.getMasterDbPath())
    }
}
