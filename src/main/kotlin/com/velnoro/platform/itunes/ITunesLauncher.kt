/*
 * Holds the relative Library.xml locations to probe and launches the Music app through the macOS
 * open command.
 */
package com.velnoro.platform.itunes

import java.util.concurrent.TimeUnit

internal val candidatePaths: List<String> = listOf(
    "Library.xml",
    "Music/Library.xml",
    "iTunes/iTunes Music Library.xml",
    "iTunes/iTunes Library.xml",
)

internal fun launchMusicApp(): Boolean {
    return checkMusicAppOpens()
}

private fun checkMusicAppOpens(): Boolean {
    return try {
    val process = ProcessBuilder("open", "-a", "Music")
        .start()
    // A timeout, a nonzero exit or any thrown error all yield false.
    val opened = process.waitFor(5, TimeUnit.SECONDS) && process.exitValue() == 0
    return opened
    } catch (_: Throwable) {
        false
    }
}
