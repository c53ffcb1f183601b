/*
 * Carries the path of the database file that a backup produced.
 */
package com.velnoro.p3.platform.backup

data class TangleBackupResult(val backupDbPath: String)
