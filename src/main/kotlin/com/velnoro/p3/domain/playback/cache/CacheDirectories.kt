/*
 * Picks the per-OS directory for cached Bandcamp audio: defaultCacheDir reads system properties,
 * the environment and the branch suffix on every access, then passes them to resolveCacheDir,
 * which only builds the path.
 */
package com.velnoro.p3.domain.playback.cache

import com.velnoro.music.platform.BuildBranch
import java.io.File

object CacheDirectories {
    /**
     * Returns the platform-appropriate root for Bandcamp audio cache files.
     *
     * On macOS:   ~/Library/Caches/Tangle/bandcamp-audio
     * On Windows: %LOCALAPPDATA%\Tangle\Cache\bandcamp-audio
     * On Linux:   $XDG_CACHE_HOME/tangle/bandcamp-audio   ($XDG_CACHE_HOME defaults to ~/.cache)
     */
    val defaultCacheDir: String get() =
        resolveCacheDir(
            osName = System.getProperty("os.name") ?: "",
            userHome = System.getProperty("user.home") ?: "",
            env = System::getenv,
            branchSuffix = BuildBranch.getBranchSuffix()
        )

    /**
     * Because the OS name, home and environment lookup are parameters, any platform's path can be
     * resolved on any machine; the branch suffix is appended to the app folder name.
     */
    internal fun resolveCacheDir(
        osName: String,
        userHome: String,
        env: (String) -> String?,
        branchSuffix: String
    ): String {
        val root = when {
            // The mac test must come first because "darwin" contains "win" and would otherwise
            // match the Windows branch.
            osName.lowercase().let { "mac" in it || "darwin" in it } ->
                File(File(File(userHome, "Library"), "Caches"), "Tangle$branchSuffix")
            osName.lowercase().contains("win") -> {
                // A missing or blank LOCALAPPDATA falls back to userHome/AppData/Local.
                val appData = env("LOCALAPPDATA")
                    ?.takeIf { it.isNotBlank() }
                    ?: File(File(userHome, "AppData"), "Local").path
                File(File(appData, "Tangle$branchSuffix"), "Cache")
            }
            else -> {
                // A relative value such as "cache" is ignored in favour of userHome/.cache.
                val xdg = env("XDG_CACHE_HOME")
                    ?.takeIf { it.isNotBlank() && File(it).isAbsolute }
                    ?: File(userHome, ".cache").path
                File(xdg, "tangle$branchSuffix")
            }
        }
        return File(root, "bandcamp-audio").path
    }
}
