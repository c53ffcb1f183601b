package com.velnoro.platform.rekordbox.live

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

class ElectronVersionVerifier(
    private val config: LiveWriteSettings,
    private val allowedVersions: Set<RekordboxAgent>,
) {
    /** Cached verdicts keyed by binary path, size, and mtime. */
    private val verdictCache = LinkedHashMap<String, Boolean?>()

    /**
     * Only the exact version pairs in allowedVersions pass; null never does.
     */
    fun isAllowed(agent: RekordboxAgent?): Boolean = agent != null && agent in allowedVersions

    /** Like [isAllowed], but also accepts the version pair confirmed in the settings. */
    fun isAllowedOrDefault(agent: RekordboxAgent?): Boolean =
        agent != null && (agent in allowedVersions || agent == config.getConfirmedVersionPair())

    /**
     * Scans the marker strings in the Electron Framework binary inside a Rekordbox bundle.
     * Verdict: true = every string has '1' at index 3, false = at least one doesn't,
     * null = the binary couldn't be read or held no marker strings.
     */
    @Synchronized
    fun isBundleSupported(bundlePath: String?): Boolean? {
        if (bundlePath == null) return null
        val binary = Paths.get(bundlePath, "Contents", "Frameworks", "Electron Framework.framework", "Electron Framework")
        // A missing or unreadable binary gives null before any scan; size and mtime in the key
        // make a replaced binary get scanned again.
        val key = runCatching {
            "$binary:${Files.size(binary)}:${Files.getLastModifiedTime(binary).toMillis()}"
        }.getOrNull() ?: return null
        // A cached null is never returned, so unreadable or marker-less binaries are scanned again
        // on every call.
        verdictCache[key]?.let { return it }
        val verdict = isMarkedBinary(binary)
        verdictCache[key] = verdict
        return verdict
    }

    private fun isMarkedBinary(binary: Path): Boolean? = runCatching {
        Files.newInputStream(binary).buffered(1024 * 1024).use { input ->
            val strings = MarkerStringReader.readMarkedStrings(input)
            if (strings.isEmpty()) {
                null
            } else {
                // Only true when every marker string carries '1' at index 3.
                strings.all { string -> string.getOrNull(3) == '1' }
            }
        }
    }.getOrNull()
}
