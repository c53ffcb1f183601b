/*
 * Derives ITunesLibraryErrorCode values from a thrown exception or from the text of a helper
 * output line.
 */
package com.velnoro.platform.itunes

fun codeOf(t: Throwable): ITunesLibraryErrorCode =
    (t as? ITunesLibraryException)?.code ?: ITunesLibraryErrorCode.Unknown

internal fun codeFromMessage(line: String): ITunesLibraryErrorCode {
    if (!line.contains("library_unavailable:")) return ITunesLibraryErrorCode.HelperFailed
    // Sandbox text is checked before Code=4097, so a line containing both yields SandboxBlocked.
    return when {
        line.contains("Sandbox restriction") -> ITunesLibraryErrorCode.SandboxBlocked
        line.contains("Code=4097") -> ITunesLibraryErrorCode.AccessDenied
        else -> ITunesLibraryErrorCode.LibraryUnavailable
    }
}
