/*
 * Classifies a path on disk as a missing, readable or unreadable regular file, or just checks that
 * one exists.
 */
package com.velnoro.platform.rekordbox

import java.nio.file.Files
import java.nio.file.Path

suspend fun checkAccessibility(path: String): RekordboxMasterDbAccessibility {
    // A path string that Path.of rejects counts as Missing rather than throwing.
    val path = runCatching { Path.of(path) }
        .getOrNull()
        ?: return RekordboxMasterDbAccessibility.Missing

    return when {
        // Directories also count as Missing.
        !Files.exists(path) || !Files.isRegularFile(path) -> RekordboxMasterDbAccessibility.Missing
        Files.isReadable(path) -> RekordboxMasterDbAccessibility.Readable
        else -> RekordboxMasterDbAccessibility.Unreadable
    }
}

suspend fun isLibraryPresent(path: String): Boolean {
    return runCatching { Path.of(path) }
        .map { path -> Files.exists(path) && Files.isRegularFile(path) }
        .getOrDefault(false)
}
