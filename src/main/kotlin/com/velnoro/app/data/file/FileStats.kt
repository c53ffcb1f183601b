/*
 * Reads a file's creation time, modification time and size, turning any failure into null
 * timestamps or a size of 0.
 */
package com.velnoro.app.data.file

import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.attribute.BasicFileAttributes
import kotlin.time.Instant

fun readTimestamps(path: String): FileTimestamps {
    return try {
        val attrs = Files.readAttributes(
            Paths.get(path),
            BasicFileAttributes::class.java
        )

        // Each timestamp is read in its own try, so one unreadable attribute still leaves the
        // other intact.
        val creationMs = try {
            attrs.creationTime().toMillis()
        } catch (_: Throwable) {
            null
        }

        val modifiedMs = try {
            attrs.lastModifiedTime().toMillis()
        } catch (_: Throwable) {
            null
        }

        FileTimestamps(
            createdAt = creationMs.toInstant(),
            lastModifiedAt = modifiedMs.toInstant()
        )
    } catch (_: Throwable) {
        FileTimestamps()
    }
}

fun readFileSize(path: String): Long {
    return try {
        java.io.File(path).length()
    } catch (_: Throwable) {
        0L
    }
}

private fun Long?.toInstant(): Instant? {
    // Zero or negative milliseconds become null; for example, an epoch time of 0L yields no
    // Instant.
    return this?.takeIf { it > 0L }?.let { Instant.fromEpochMilliseconds(it) }
}
