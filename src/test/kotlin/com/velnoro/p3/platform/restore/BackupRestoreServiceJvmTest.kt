/*
 * Tests BackupRestoreServiceJvm on a real SQLite AppDatabase whose file location comes from the
 * tangle.db.path system property. AppDatabase keeps a shared instance, so each test resets it and
 * points the property at the temp dir first, then resets it and puts the earlier property value
 * back afterwards. The first test backs up, adds a row, restores and checks the reopened database.
 * The second feeds in files that are not usable backups and checks that the open database is
 * unchanged.
 */
package com.velnoro.p3.platform.restore

import com.russhwolf.settings.PropertiesSettings
import com.velnoro.app.data.preferences.SettingsPreferencesRepository
import com.velnoro.p3.data.room.AppDatabase
import com.velnoro.p3.data.room.entities.SyncMetaEntity
import com.velnoro.p3.data.room.getDatabaseBuilder
import com.velnoro.p3.di.AppModules4
import com.velnoro.p3.platform.backup.TangleBackupManager
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.koin.dsl.koinApplication
import java.io.File
import java.sql.DriverManager
import java.util.Properties
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotSame

class BackupRestoreServiceJvmTest {

    @TempDir
    lateinit var dir: File

    /**
     * This is lazy because JUnit injects dir only after the instance is built.
     */
    private val dbFile by lazy { File(dir, "tangle.db") }
    /**
     * Holds the value that setProperty returned, which is null when the property was not set
     * before.
     */
    private var savedDbPath: String? = null
    /**
     * The preferences live in an in-memory Properties object and are wired to an empty Koin
     * application.
     */
    private val preferences = SettingsPreferencesRepository(
        PropertiesSettings(Properties()),
        AppModules4.RootSyncForwarder(koinApplication().koin),
        ready = true,
    )

    @BeforeEach
    fun pointDatabaseAtTempDir() {
        AppDatabase.resetInstance()
        savedDbPath = System.setProperty("tangle.db.path", dbFile.path)
    }

    @AfterEach
    fun restore() {
        AppDatabase.resetInstance()
        val saved = savedDbPath
        // A property that was unset before the test is cleared, so no temp path leaks into later
        // tests.
        if (saved == null) System.clearProperty("tangle.db.path") else System.setProperty("tangle.db.path", saved)
    }

    /**
     * Every row here uses entity type "track", so countForEntityType counts them all.
     */
    private fun meta(id: String) = SyncMetaEntity("track", id, updatedAtMs = 1L, writerDeviceId = "dev")

    @Test
    fun `a backup restored over the library brings its rows back and the database reopens`() = runBlocking {
        val db = AppDatabase.get(getDatabaseBuilder())
        db.syncMetaDao.upsert(meta("t1"))
        // This manual backup holds only row t1. keepCount is null and backupDbPath is the path of
        // the backup file.
        val backup = TangleBackupManager(preferences, db).createBackup(manual = true, keepCount = null).backupDbPath
        db.syncMetaDao.upsert(meta("t2"))
        // Before the restore the database holds 2 rows, and the backup holds 1.
        assertEquals(2L, db.syncMetaDao.countForEntityType("track"))

        // The path is wrapped in spaces, and the restore still finds the file.
        val result = BackupRestoreServiceJvm(db).restore(" $backup ")

        assertEquals(RestoreResult.Success, result)
        val reopened = AppDatabase.get(getDatabaseBuilder())
        // The restore closed the old instance, so get builds a new one over the restored file.
        assertNotSame(db, reopened)
        assertEquals(1L, reopened.syncMetaDao.countForEntityType("track"))
        // The restore also leaves this preference set to "pending" in the restored database.
        assertEquals("pending", reopened.userPreferenceDao.get("analytics.lifecycle.reset_required"))
    }

    @Test
    fun `a file that is not a library backup is refused and the library stays open`() = runBlocking {
        val db = AppDatabase.get(getDatabaseBuilder())
        db.syncMetaDao.upsert(meta("t1"))
        val other = File(dir, "other.db")
        // This builds a valid SQLite file whose schema is not the library's.
        DriverManager.getConnection("jdbc:sqlite:${other.path}").use { c ->
            c.createStatement().use { it.executeUpdate("CREATE TABLE tracks (id TEXT)") }
        }
        val service = BackupRestoreServiceJvm(db)

        val wrong = assertIs<RestoreResult.Failure>(service.restore(other.path))
        assertEquals(RestoreFailure.InvalidDatabase, wrong.reason)
        // x.zip does not exist, yet its extension is reported, so the extension check comes before
        // the existence check.
        assertEquals(RestoreFailure.InvalidExtension, assertIs<RestoreResult.Failure>(service.restore(File(dir, "x.zip").path)).reason)
        assertEquals(RestoreFailure.BackupNotFound, assertIs<RestoreResult.Failure>(service.restore(File(dir, "none.db").path)).reason)

        // Nothing was closed or replaced.
        assertEquals(1L, db.syncMetaDao.countForEntityType("track"))
    }
}
