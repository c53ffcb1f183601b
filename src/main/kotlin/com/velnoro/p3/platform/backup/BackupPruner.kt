/*
 * Deletes the oldest automatic backups in a folder so that at most maxKeep remain, and a maxKeep
 * of zero or less disables pruning. Candidates are sorted oldest first by modification time, and
 * the surplus is removed. Errors while listing or deleting are swallowed.
 */
package com.velnoro.p3.platform.backup

import java.nio.file.Files
import java.nio.file.Path
import java.util.Comparator

object BackupPruner {
 fun pruneOldBackups(backupDir: Path, maxKeep: Int) {
  if (maxKeep <= 0) return
  if (!Files.exists(backupDir) || !Files.isDirectory(backupDir)) return

  val files = runCatching {
   Files.list(backupDir).use { entries ->
    entries
     .filter { it.isBackupFile() }
     .filter { Files.isRegularFile(it) }
     .toList()
   }
  }.getOrElse { emptyList() }

  if (files.size <= maxKeep) return

  val sorted = files.sortedWith(LastModifiedComparator)
  // With 7 files and maxKeep 5, the first two, the oldest, are deleted.
  val toDelete = sorted.take((sorted.size - maxKeep).coerceAtLeast(0))
  for (file in toDelete) {
   runCatching { Files.deleteIfExists(file) }
  }
 }

 // Only automatic backups are candidates for pruning; manual ones are kept.
 private fun Path.isBackupFile(): Boolean {
  val name = fileName?.toString().orEmpty()
  return name.startsWith("tangle_") && name.endsWith(".db") && !name.startsWith("tangle_manual_")
 }

 private object LastModifiedComparator : Comparator<Path> {
  override fun compare(first: Path, second: Path): Int {
   // A file whose time cannot be read counts as 0, so it sorts among the oldest and is deleted
   // early.
   val firstTime = runCatching { Files.getLastModifiedTime(first).toMillis() }.getOrDefault(0L)
   val secondTime = runCatching { Files.getLastModifiedTime(second).toMillis() }.getOrDefault(0L)
   return firstTime.compareTo(secondTime)
  }
 }
}
