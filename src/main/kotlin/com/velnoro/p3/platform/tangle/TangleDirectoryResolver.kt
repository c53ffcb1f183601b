package com.velnoro.p3.platform.tangle

import com.velnoro.music.platform.BuildBranch
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

object TangleDirectoryResolver {
    /**
     * Resolves the on-disk directory used to store Tangle-related files (cache,
     * backups, etc.).
     *
     * The selected path is user-configurable via [TanglePreferences] and may be
     * keyed as `tangleRoot` or `tangle_root`.
     *
     * If explicit user configuration is present, it takes precedence. Otherwise the
     * resolver falls back to a per-user location that is appropriate for the host
     * operating system. An existing `~/.tangle` directory is always used.
     *
     * - **macOS**: `~/.tangle`
     * - **Windows**: `%LOCALAPPDATA%\Tangle`
     * - **Linux**: `$XDG_DATA_HOME/tangle` when `XDG_DATA_HOME` is set,
     *   otherwise `~/.local/share/tangle`
     * - **other**: `~/.tangle`
     *
     * The directory is created when missing.
     */
    fun tangleDataDir(): String {
        // A configured root is returned as stored: it is not created and not made absolute.
        TanglePreferences.tangleRoot
            ?.takeIf { it.isNotBlank() }
            ?.let { return it }

        val tangleDir = platformDefaultDir()
        // Errors from creating the directory reach the caller.
        if (!Files.exists(tangleDir)) {
            Files.createDirectories(tangleDir)
        }
        return tangleDir.toAbsolutePath().toString()
    }

    internal fun platformDefaultDir(): Path {
        val os = System.getProperty("os.name") ?: ""
        val userHome = Paths.get(System.getProperty("user.home"))
        return resolveForPlatform(
            osName = os,
            userHome = userHome,
            xdgDataHome = System.getenv("XDG_DATA_HOME"),
            localAppData = System.getenv("LOCALAPPDATA"),
            branchSuffix = BuildBranch.getBranchSuffix(),
        )
    }

    internal fun resolveForPlatform(
        osName: String,
        userHome: Path,
        xdgDataHome: String?,
        localAppData: String?,
        branchSuffix: String,
    ): Path {
        // Every returned directory ends with the branch suffix, keeping build branches apart.
        val legacyDotDir = userHome.resolve(".tangle$branchSuffix")
        val normalizedOs = osName.lowercase()
        // On macOS the dot directory is used whether or not it exists.
        if ("mac" in normalizedOs) {
            return legacyDotDir
        }

        // On every OS, an existing dot directory wins over the platform default.
        if (!Files.exists(legacyDotDir)) {
            when {
                "win" in normalizedOs -> {
                    // A blank or relative LOCALAPPDATA is ignored.
                    val localAppDataDir = localAppData.absoluteDirOrNull()
                    if (localAppDataDir != null) {
                        return localAppDataDir.resolve("Tangle$branchSuffix")
                    }
                    return userHome.resolve("AppData").resolve("Local").resolve("Tangle$branchSuffix")
                }
                "linux" in normalizedOs -> {
                    val xdgDir = xdgDataHome.absoluteDirOrNull()
                    if (xdgDir != null) {
                        return xdgDir.resolve("tangle$branchSuffix")
                    }
                    return userHome.resolve(".local/share").resolve("tangle$branchSuffix")
                }
            }
        }
        // OS names that match neither branch also land here.
        return legacyDotDir
    }

    /**
     * Null, blank or relative values give null, so only absolute environment paths are used.
     */
    private fun String?.absoluteDirOrNull(): Path? {
        if (isNullOrBlank()) return null
        val value = Paths.get(this)
        return if (value.isAbsolute) value else null
    }
}
