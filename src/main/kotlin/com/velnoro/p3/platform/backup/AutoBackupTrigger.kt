package com.velnoro.p3.platform.backup

import com.velnoro.p3.data.room.resolveDesktopDbPath
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.PreferencesRepository.AutoBackupMode
import com.velnoro.p3.logging.Logger2
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlinx.coroutines.delay

class AutoBackupTrigger(
 private val preferences: PreferencesRepository,
 private val scheduler: BackupCreator
) : BackupTrigger {
 /**
  * Automatic backups use the configured maxBackupCount as the retention limit.
  */
 override suspend fun trigger() {
 val prefs = preferences.maxBackupCount()
 scheduler.createBackup(manual = false, keepCount = prefs)
 }
}

/**
 * Runs the automatic backups that [PreferencesRepository.getTangleAutoBackupMode] asks for while the program runs:
 * one whenever the newest backup in the backups folder is older than a day (DAILY) or a week (WEEKLY), or there is
 * none; checked at once, then every hour. OFF runs none.
 */
suspend fun BackupTrigger.runScheduled(preferences: PreferencesRepository) {
 while (true) {
  val period = when (preferences.getTangleAutoBackupMode()) {
   AutoBackupMode.OFF -> null
   AutoBackupMode.DAILY -> 1.days
   AutoBackupMode.WEEKLY -> 7.days
  }
  // The folder TangleBackupManager writes to: beside the database unless one is configured.
  val dataDir = File(resolveDesktopDbPath().trim()).absoluteFile.parent.orEmpty()
  val last = computeStats(BackupPaths.resolveBackupDir(dataDir, preferences.backupsFolder)).lastBackup?.lastModifiedEpochMillis
  if (period != null && (last == null || System.currentTimeMillis() - last >= period.inWholeMilliseconds)) {
   try {
    trigger()
   } catch (e: Exception) {
    if (e is CancellationException) throw e
    Logger2.instance.errorWithThrowable("AutoBackupTrigger", e) { "Automatic backup failed" }
   }
  }
  delay(1.hours)
 }
}
