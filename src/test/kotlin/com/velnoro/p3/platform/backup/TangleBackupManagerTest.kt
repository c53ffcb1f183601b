/*
 * Runs TangleBackupManager against a real Room database under a temp dir. The tangle.db.path
 * system property points AppDatabase at that dir, and resetInstance runs before and after each
 * test so no test reuses another's database. A copy is checked by opening it with
 * BundledSQLiteDriver, and pruning is checked by which pre-seeded files survive. Preferences live
 * in an in-memory Properties store created with each test instance.
 */
package com.velnoro.p3.platform.backup

import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import com.russhwolf.settings.PropertiesSettings
import com.velnoro.app.data.preferences.SettingsPreferencesRepository
import com.velnoro.p3.data.room.AppDatabase
import com.velnoro.p3.data.room.entities.SyncMetaEntity
import com.velnoro.p3.data.room.getDatabaseBuilder
import com.velnoro.p3.di.AppModules4
import com.velnoro.p3.domain.PreferencesRepository
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.koin.dsl.koinApplication
import java.io.File
import java.util.Properties
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class TangleBackupManagerTest {

    @TempDir
    lateinit var dir: File

    private val dbFile by lazy { File(dir, "tangle.db") }
    /**
     * This holds the property's previous value so restore can put it back, or clear the property
     * when there was none.
     */
    private var savedDbPath: String? = null
    /**
     * The store is in memory with ready set to true, and it is built per test instance, so a
     * backups override set in one test stays in that test.
     */
    private val preferences: PreferencesRepository = SettingsPreferencesRepository(
        PropertiesSettings(Properties()),
        AppModules4.RootSyncForwarder(koinApplication().koin),
        ready = true,
    )

    @BeforeEach
    fun pointDatabaseAtTempDir() {
        // Drops the current instance so AppDatabase.get opens the file at the path set below.
        AppDatabase.resetInstance()
        // setProperty returns the value it replaced, which restore uses.
        savedDbPath = System.setProperty("tangle.db.path", dbFile.path)
    }

    @AfterEach
    fun restore() {
        AppDatabase.resetInstance()
        val saved = savedDbPath
        if (saved == null) System.clearProperty("tangle.db.path") else System.setProperty("tangle.db.path", saved)
    }

    @Test
    fun `a backup copies the library into the backups folder and prunes old automatic ones`() = runBlocking {
        val db = AppDatabase.get(getDatabaseBuilder())
        // One row is written so the copy can be shown to contain committed data.
        db.syncMetaDao.upsert(SyncMetaEntity("track", "t1", updatedAtMs = 1L, writerDeviceId = "dev"))
        val backups = File(dir, "backups").apply { mkdirs() }
        val oldest = File(backups, "tangle_2020_01_01_00_00_00.db").apply { writeText("x"); setLastModified(1_000_000L) }
        val older = File(backups, "tangle_2021_01_01_00_00_00.db").apply { writeText("x"); setLastModified(2_000_000L) }
        val manual = File(backups, "tangle_manual_2019_01_01_00_00_00.db").apply { writeText("x"); setLastModified(500_000L) }

        // The new automatic backup and the two seeded ones make three, so with keepCount 2 the
        // 2020 file is removed. The manual file is not counted.
        val result = TangleBackupManager(preferences, db).createBackup(manual = false, keepCount = 2)

        val backup = File(result.backupDbPath)
        assertEquals(backups.canonicalFile, backup.parentFile.canonicalFile)
        // Automatic backups are named tangle_ followed by six underscore-separated date and time
        // fields, with no manual prefix.
        assertTrue(backup.name.matches(Regex("""tangle_\d{4}(_\d{2}){5}\.db""")), backup.name)
        // The copy holds the committed row even though the live file runs in WAL mode.
        val rows = BundledSQLiteDriver().open(backup.path).let { c ->
            try {
                c.prepare("SELECT COUNT(*) FROM sync_meta").use { it.step(); it.getLong(0) }
            } finally {
                c.close()
            }
        }
        assertEquals(1L, rows)
        // Two automatic backups stay (the new one and the newest old one); manual ones are never pruned.
        assertTrue(backup.exists())
        assertTrue(older.exists())
        assertTrue(!oldest.exists())
        assertTrue(manual.exists())
        // No .tmp file is left in the folder after the copy.
        assertTrue(backups.listFiles().orEmpty().none { it.name.endsWith(".tmp") })
    }

    @Test
    fun `a backup of a library left unwritten for long is the newest one and survives pruning`() = runBlocking {
        val db = AppDatabase.get(getDatabaseBuilder())
        db.syncMetaDao.upsert(SyncMetaEntity("track", "t1", updatedAtMs = 1L, writerDeviceId = "dev"))
        // Checkpointed twice, so the backup's own checkpoint finds nothing to write, as for a library left alone.
        repeat(2) { DatabaseCheckpoint.checkpoint(db) }
        // Back-dates the live file far into the past. With keepCount 1, the new copy must still
        // come out newest and survive, while the day-old backup is removed.
        dbFile.setLastModified(1_000_000L)
        val backups = File(dir, "backups").apply { mkdirs() }
        val yesterday = File(backups, "tangle_2021_01_01_00_00_00.db").apply {
            writeText("x"); setLastModified(System.currentTimeMillis() - 86_400_000L)
        }

        // keepCount 1 lets only one automatic backup stay.
        val backup = File(TangleBackupManager(preferences, db).createBackup(manual = false, keepCount = 1).backupDbPath)

        assertTrue(backup.exists())
        assertTrue(!yesterday.exists())
    }

    @Test
    fun `a manual backup goes to the chosen folder and a missing database fails`() = runBlocking {
        val db = AppDatabase.get(getDatabaseBuilder())
        db.syncMetaDao.countForEntityType("track")
        val chosen = File(dir, "elsewhere/saved")
        // The chosen folder is nested under the temp dir, away from the backups folder beside the
        // database.
        preferences.setBackupsDirOverride(chosen.path)

        val result = TangleBackupManager(preferences, db).createBackup(manual = true, keepCount = null)

        assertTrue(File(result.backupDbPath).name.startsWith("tangle_manual_"))
        assertEquals(chosen.canonicalFile, File(result.backupDbPath).parentFile.canonicalFile)

        // Points the path at a file that does not exist. createBackup must then throw
        // IllegalStateException naming the missing file, even though db is still open.
        System.setProperty("tangle.db.path", File(dir, "missing.db").path)
        val error = assertFailsWith<IllegalStateException> {
            TangleBackupManager(preferences, db).createBackup(manual = true, keepCount = null)
        }
        assertContains(error.message.orEmpty(), "Database file not found")
    }
}
