package com.velnoro.platform.rekordbox

import kotlin.time.Instant

/**
 * A Rekordbox library backup.
 *
 * @property fileName The backup's file name
 * @property fullPath The full path to the backup file
 * @property created When the backup was created
 * @property sizeBytes The size of the backup in bytes
 */
data class RekordboxBackup(
    val fileName: String,
    val fullPath: String,
    val created: Instant,
    val sizeBytes: Long
)
