/*
 * Checks that TangleDataWiper splits a data wipe into two steps. scheduleWipe only stores a
 * pending request in a settings store, and applyPendingWipe on a later instance reading the same
 * store runs the wipe function and clears the request. wipeStore is shared across the instances of
 * a test, so each new instance acts as a later start. The first test runs the real wipe in a temp
 * folder and checks what goes and what stays. The second passes lambdas to observe the backups
 * flag and a failing wipe.
 */
package com.velnoro.p3.platform.tangle

import com.russhwolf.settings.PropertiesSettings
import com.velnoro.app.data.preferences.SettingsPreferencesRepository
import com.velnoro.p3.data.room.DatabaseSettings
import com.velnoro.p3.di.AppModules4
import com.velnoro.p3.domain.PreferencesRepository
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.koin.dsl.koinApplication
import java.io.File
import java.util.Properties
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class TangleDataWiperTest {

    /**
     * Held in memory and shared by every TangleDataWiper built in a test, so the pending request
     * survives from one instance to the next.
     */
    private val wipeStore = PropertiesSettings(Properties())
    private val prefsStore = PropertiesSettings(Properties())
    /**
     * The wiper is given this repository, and the first test checks that a saved refresh token is
     * gone after the wipe.
     */
    private val preferences: PreferencesRepository =
        SettingsPreferencesRepository(prefsStore, AppModules4.RootSyncForwarder(koinApplication().koin), ready = true)

    @Test
    fun `a wipe requested in one session deletes the data on the next start`(@TempDir dir: File) {
        val savedRoot = TanglePreferences.tangleRoot
        // clearProperty returns the old value, so one call both removes any database path override
        // and keeps its value for the finally block.
        val savedDbPath = System.clearProperty("tangle.db.path")
        try {
            TanglePreferences.tangleRoot = dir.path
            val db = File(dir, "tangle.db").apply { writeText("db") }
            val wal = File(dir, "tangle.db-wal").apply { writeText("wal") }
            val cached = File(dir, "cache/art/a.jpg").apply { parentFile.mkdirs(); writeText("x") }
            val backup = File(dir, "backups/b.zip").apply { parentFile.mkdirs(); writeText("x") }
            val kept = File(dir, "notes.txt").apply { writeText("x") }
            preferences.setSpotifyRefreshToken("token")

            // backups = false should leave the backups folder and its archive in place.
            TangleDataWiper(DatabaseSettings(wipeStore), preferences, ::wipe).scheduleWipe(backups = false)
            // Scheduling alone deletes nothing.
            assertTrue(db.exists())

            val nextStart = TangleDataWiper(DatabaseSettings(wipeStore), preferences, ::wipe)
            assertTrue(nextStart.applyPendingWipe())

            assertFalse(db.exists())
            assertFalse(wal.exists())
            // The whole cache folder goes, not just the files inside it.
            assertFalse(File(dir, "cache").exists())
            assertFalse(cached.exists())
            assertTrue(backup.exists(), "backups are kept unless asked for")
            // A file the wipe does not cover, such as notes.txt, is left alone.
            assertTrue(kept.exists())
            assertNull(preferences.getSpotifyRefreshToken())
            // The request is cleared, so a further start does nothing.
            assertFalse(nextStart.applyPendingWipe())
        } finally {
            TanglePreferences.tangleRoot = savedRoot
            if (savedDbPath != null) System.setProperty("tangle.db.path", savedDbPath)
        }
    }

    @Test
    fun `a wipe that fails stays pending and passes the backups choice on`() {
        val asked = mutableListOf<Boolean>()
        TangleDataWiper(DatabaseSettings(wipeStore), preferences) { }.scheduleWipe(backups = true)

        // The wipe records the flag it gets and then throws; the exception reaches the caller and
        // the request stays pending with its value true.
        val failing = TangleDataWiper(DatabaseSettings(wipeStore), preferences) { asked += it; error("disk") }
        assertFailsWith<IllegalStateException> { failing.applyPendingWipe() }
        assertEquals(true, DatabaseSettings(wipeStore).pendingDataWipe())

        val retry = TangleDataWiper(DatabaseSettings(wipeStore), preferences) { asked += it }
        assertTrue(retry.applyPendingWipe())
        // Both the failed run and the retry got backups = true, so the stored request kept the
        // choice across the failure.
        assertEquals(listOf(true, true), asked)
        // After a successful run the request is removed: pendingDataWipe gives null, not false.
        assertNull(DatabaseSettings(wipeStore).pendingDataWipe())
    }
}
