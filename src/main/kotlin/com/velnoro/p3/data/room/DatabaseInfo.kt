package com.velnoro.p3.data.room

/**
 * Path and freshness information about the on-disk Room database.
 *
 * `dbPath` is the path of the database file. `dbFolderPath` is the directory that contains it.
 * `lastModifiedEpochMillis` is the file's last-modified time in epoch milliseconds, or `null`
 * when unavailable. `sizeBytes` is the file size, or `null` when unavailable.
 */
data class DatabaseInfo(
    val dbPath: String,
    val dbFolderPath: String,
    val lastModifiedEpochMillis: Long?,
    val sizeBytes: Long?,
)
