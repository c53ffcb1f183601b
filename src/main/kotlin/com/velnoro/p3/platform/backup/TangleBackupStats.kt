/*
 * Pairs the latest backup's info with a total byte size; both may be null.
 */
package com.velnoro.p3.platform.backup

import com.velnoro.p3.data.room.DatabaseInfo

data class TangleBackupStats(
    val lastBackup: DatabaseInfo?,
    val totalSizeBytes: Long?,
)
