package com.velnoro.p3.domain.update

import java.nio.file.Files
import kotlin.io.path.writeText

/**
 * Disk-backed pending-update and outcome-marker store for the desktop updater.
 *
 * Outcome markers ([attemptedVersionPath], [keepPreviousPath]) are read and
 * cleared by [recordVersion] to assess the running version.
 *
 * Headless apart from file access, with no UI dependency.
 */
internal class UpdateStateStore(private val delegate: UpdateManager) : InAppUpdater by delegate {

    fun stagedVersion(): String? = UpdateState.handler?.version

    fun hasPendingUpdate(): Boolean = delegate.hasPendingUpdate()

    fun hasDownloadedUpdate(): Boolean = delegate.getVerifiedPackagePath() != null

    fun actedOnVersion(): String? = delegate.actedOnVersion()

    // Marks the version an install is about to be attempted for. Write failures are ignored.
    fun recordAttempt(version: String) {
        val path = attemptedVersionPath() ?: return
        runCatching {
            Files.createDirectories(path.parent)
            path.writeText(version)
        }
    }

    // Compares the running version against the outcome markers: an attempt that the
    // running version does not reach counts as failed and keeps the running version;
    // otherwise a newer running version clears the pending state. The attempt marker
    // is always removed afterwards.
    fun recordVersion(version: String) {
        // Both markers are read before any write, since the failure branch rewrites the keep
        // marker.
        val attempted = readVersion(attemptedVersionPath())
        val kept = readVersion(keepPreviousPath())
        // Example: attempted "2.1" while running "2.0" counts as failed and keeps "2.0". Running
        // "2.1" or "2.2" counts as installed.
        if (attempted != null && !matchesVersion(version, attempted)) {
            delegate.showReadyPrompt()
            keepPreviousPath()?.let { path ->
                runCatching {
                    Files.createDirectories(path.parent)
                    path.writeText(version)
                }
            }
        } else if (kept == null || Version.isNewerThan(version, kept)) {
            if (attempted != null) {
                delegate.clearPendingPath()
            }
            clearDownloadDirectory()
            keepPreviousPath()?.let { path ->
                runCatching { Files.deleteIfExists(path) }
            }
        }
        // Removed on every path, so each attempt is judged on one launch only.
        attemptedVersionPath()?.let { path ->
            runCatching { Files.deleteIfExists(path) }
        }
    }
}
