/*
 * Covers the backup-folder helpers using files made in JUnit temp dirs. BackupPruner deletes the
 * oldest automatic backups, and computeStats sums sizes and picks the newest backup by
 * modification time. BackupPaths decides where backups go, and isTangleDirectory tells whether a
 * folder holds tangle.db. The backup helper writes a file of a given size and then sets its
 * modification time.
 */
package com.velnoro.p3.platform.backup

import com.velnoro.p3.platform.db.isTangleDirectory
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class BackupFolderTest {

    /**
     * The modification time is set after writing, because the write itself would update it.
     */
    private fun File.backup(name: String, modified: Long, bytes: Int = 1) =
        File(this, name).apply { writeBytes(ByteArray(bytes)); setLastModified(modified) }

    @Test
    fun `pruning keeps the newest automatic backups and every manual one`(@TempDir dir: File) {
        val oldest = dir.backup("tangle_2024_01_01_00_00_00.db", 1_000_000L)
        val middle = dir.backup("tangle_2024_01_02_00_00_00.db", 2_000_000L)
        val newest = dir.backup("tangle_2024_01_03_00_00_00.db", 3_000_000L)
        val manual = dir.backup("tangle_manual_2023_01_01_00_00_00.db", 500_000L)
        val partial = dir.backup("tangle_2020_01_01_00_00_00.db.tmp", 100_000L)

        // With keepCount 2, the three automatic files lose only the oldest. The manual file and
        // the .tmp file are not counted as automatic, so they stay even though they are older.
        BackupPruner.pruneOldBackups(dir.toPath(), 2)

        assertFalse(oldest.exists())
        assertTrue(middle.exists() && newest.exists() && manual.exists() && partial.exists())

        // Zero turns pruning off.
        BackupPruner.pruneOldBackups(dir.toPath(), 0)
        assertTrue(middle.exists() && newest.exists())
    }

    @Test
    fun `backup stats report the latest backup by time and the total size`(@TempDir dir: File) {
        val backups = File(dir, "backups").apply { mkdirs() }
        backups.backup("tangle_2024_01_03_00_00_00.db", 1_000_000L, bytes = 10)
        val latest = backups.backup("tangle_manual_2024_01_01_00_00_00.db", 9_000_000L, bytes = 5)
        backups.backup("notes.txt", 10_000_000L, bytes = 100)

        // notes.txt is not a backup even though it is newest and largest, so the total is 10 + 5 =
        // 15. The manual file is the latest by its modification time of 9,000,000, although its
        // name carries the earlier date.
        val stats = computeStats(backups.path)

        assertEquals(15L, stats.totalSizeBytes)
        assertEquals(latest.absolutePath, stats.lastBackup?.dbPath)
        // A missing folder gives no last backup, and a blank path gives a null size rather than 0.
        assertNull(computeStats(File(dir, "none").path).lastBackup)
        assertNull(computeStats("  ").totalSizeBytes)
    }

    @Test
    fun `the backups folder is beside the database unless one is chosen`() {
        // The trailing slash on the database folder does not double the separator, and the
        // override is trimmed before use.
        assertEquals("/data/tangle/backups", BackupPaths.resolveBackupDir("/data/tangle/", null))
        assertEquals("/mnt/b", BackupPaths.resolveBackupDir("/data/tangle", "  /mnt/b "))
        // A trailing slash is ignored when comparing the two folders.
        assertTrue(BackupPaths.isSameBackupDir("/data/tangle", "/data/tangle/backups/"))
    }

    @Test
    fun `a folder counts as a data folder only when it holds tangle db`(@TempDir dir: File) {
        assertFalse(isTangleDirectory(dir.path))
        File(dir, "tangle.db").writeText("")
        // The path is trimmed first. A path to the db file itself is not a folder, and an empty
        // path is never one.
        assertTrue(isTangleDirectory("  ${dir.path} "))
        assertFalse(isTangleDirectory(File(dir, "tangle.db").path))
        assertFalse(isTangleDirectory(""))
    }
}
