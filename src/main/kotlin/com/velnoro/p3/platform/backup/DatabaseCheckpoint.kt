/*
 * Flushes the database's write-ahead log into the main file with a full checkpoint, then runs
 * SQLite's optimize, on a writable connection outside any transaction.
 */
package com.velnoro.p3.platform.backup

import androidx.room3.RoomDatabase
import androidx.room3.util.performSuspending

object DatabaseCheckpoint {
 suspend fun checkpoint(database: RoomDatabase) {
  performSuspending(
   db = database,
   isReadOnly = false,
   inTransaction = false
  ) { connection ->
   connection.prepare("PRAGMA wal_checkpoint(FULL)").use { it.step() }
   connection.prepare("PRAGMA optimize").use { it.step() }
  }
 }
}
