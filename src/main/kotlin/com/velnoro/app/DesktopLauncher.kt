/*
 * Launches rekordbox and Music or iTunes, opens URLs and URIs, and reveals files or folders in the
 * system file manager, choosing each mechanism from the os.name property. The String?-returning
 * functions return a user-facing message for the failures they report and null otherwise, while
 * openUri and openAppleMusicLink return Booleans. IOExceptions are logged under the
 * "SourceOpeners" tag. On macOS many paths go through runOpenCommand, which counts an `open`
 * process as success once it starts. The Windows rekordbox path picks an install folder via
 * latestVersionFolder, which relies on parseVersion and compareVersions.
 */
package com.velnoro.app

import com.velnoro.djlibrary.domain.core.normalizeAppleMusicUrl
import com.velnoro.music.platform.DesktopShell
import com.velnoro.p3.logging.Logger2
import java.awt.Desktop
import java.io.File
import java.io.IOException
import java.net.URI

private fun logger(): Logger2 = Logger2.instance()

/**
 * On macOS, openUri hands these schemes to Desktop.browse instead of `open`; on Windows,
 * isSchemeRegistered accepts them without a registry query.
 */
private val safeSchemes = setOf("http", "https", "mailto", "file", "ftp")
/**
 * Case-insensitive; group 1 captures the dotted number, e.g. "6.7.4" from "rekordbox 6.7.4".
 */
private val versionPattern = Regex("""rekordbox (\d+(?:\.\d+)*)""", RegexOption.IGNORE_CASE)

/**
 * A failure is only logged, so the caller cannot tell whether the browser opened.
 */
fun openUrl(url: String) {
    if (!DesktopShell.openUrl(url)) {
        logger().warn("SourceOpeners") { "Could not open URL in browser: $url" }
    }
}

fun openUrlInBrowser(url: String) = openUrl(url)

fun launchRekordbox(): String? {
    // Linux is checked before os.name, so it gets its own message.
    if (DesktopShell.isLinux()) return "Rekordbox is not available on Linux."
    val os = System.getProperty("os.name").lowercase()
    return try {
        // Every non-Linux os.name without "win" is treated as macOS and uses `open -a`.
        if (os.contains("win")) {
            launchRekordboxWindows()
        } else {
            // The process is not waited on, so a failing `open` still returns null.
            ProcessBuilder("open", "-a", "rekordbox").start()
            null
        }
    } catch (e: IOException) {
        val msg = "Failed to launch Rekordbox."
        logger().errorWithThrowable("SourceOpeners", msg, e)
        msg
    }
}

/**
 * Only subfolders of the fixed Program Files path that contain rekordbox.exe count; if the folder
 * is missing, listFiles gives null, the list is empty and the "not installed" message is returned.
 */
private fun launchRekordboxWindows(): String? {
    val baseDir = File("C:\\Program Files\\rekordbox")
    val versionFolders = baseDir.listFiles()
        ?.filter { File(it, "rekordbox.exe").exists() }
        ?.map { it.name }
        .orEmpty()

    val latest = latestVersionFolder(versionFolders) ?: return "Rekordbox is not installed."
    ProcessBuilder(File(File(baseDir, latest), "rekordbox.exe").absolutePath).start()
    return null
}

/**
 * Names that do not parse are dropped and null is returned if none remain; e.g. ["rekordbox 6.9",
 * "rekordbox 6.10", "backup"] gives "rekordbox 6.10", and among equal versions the first in list
 * order wins.
 */
internal fun latestVersionFolder(folders: List<String>): String? {
    val parsed = folders.mapNotNull { folder ->
        val version = parseVersion(folder)?.let { folder to it } ?: return@mapNotNull null
        version
    }
    return parsed.maxWithOrNull { (_, a), (_, b) -> compareVersions(a, b) }?.first
}

// Returns null when any dotted component is not a number.
private fun parseVersion(folder: String): List<Int>? {
    // matchEntire after trim requires the whole name to match, so "rekordbox 6.7 beta" yields
    // null.
    return versionPattern.matchEntire(folder.trim())
        ?.groupValues
        ?.get(1)
        ?.split('.')
        ?.map { it.toIntOrNull() ?: return null }
}

/**
 * Missing trailing components count as 0, so [6, 7] equals [6, 7, 0] and [6, 10] outranks [6, 9].
 */
private fun compareVersions(a: List<Int>, b: List<Int>): Int {
    val maxLen = maxOf(a.size, b.size)
    for (i in 0 until maxLen) {
        val av = a.getOrElse(i) { 0 }
        val bv = b.getOrElse(i) { 0 }
        if (av != bv) return av.compareTo(bv)
    }
    return 0
}

fun launchItunes(path: String?): String? {
    val os = System.getProperty("os.name").lowercase()
    return try {
        when {
            // "mac" is tested before "win"; Linux and other systems get the unavailability
            // message.
            os.contains("mac") -> launchMusicOnMac(path)
            os.contains("win") -> launchItunesOnWindows(path)
            else -> "iTunes is not available on this platform."
        }
    } catch (e: IOException) {
        val msg = "Failed to launch iTunes."
        logger().errorWithThrowable("SourceOpeners", msg, e)
        msg
    }
}

private fun launchMusicOnMac(path: String?): String? {
    val hasMusic = File("/Applications/Music.app").exists()
    val hasItunes = File("/Applications/iTunes.app").exists()
    // Existence is checked here and passed in as a flag, so buildMusicArguments touches no files.
    val targetPath = path?.takeIf { File(it).exists() }
    val args = buildMusicArguments(path, hasMusic, hasItunes, targetPath != null)
    return if (runOpenCommand(*args.toTypedArray())) null else "Failed to launch Music."
}

/** Builds the argument list for the macOS `open` command to launch Music or iTunes. */
internal fun buildMusicArguments(
    path: String?,
    hasMusic: Boolean,
    hasItunes: Boolean,
    pathExists: Boolean,
): List<String> {
    // Music is preferred and is also the fallback when neither bundle exists; e.g. hasMusic=false,
    // hasItunes=true with an existing "/a.m4a" gives ["-a", "iTunes", "/a.m4a"].
    val appName = when {
        hasMusic -> "Music"
        hasItunes -> "iTunes"
        else -> "Music"
    }
    val targetPath = path?.takeIf { pathExists }
    return if (targetPath != null) {
        listOf("-a", appName, targetPath)
    } else {
        listOf("-a", appName)
    }
}

private fun launchItunesOnWindows(path: String?): String? {
    val candidates = arrayOf(
        File("C:\\Program Files\\iTunes\\iTunes.exe"),
        File("C:\\Program Files (x86)\\iTunes\\iTunes.exe"),
    )
    // The 64-bit Program Files path is tried before the x86 one.
    val exe = candidates.firstOrNull { it.exists() } ?: return "iTunes is not installed."
    val args = mutableListOf(exe.absolutePath)
    // A path that does not exist is dropped, and iTunes starts with no file.
    path?.takeIf { File(it).exists() }?.let { args.add(it) }
    ProcessBuilder(args).start()
    return null
}

/**
 * Returns false at once off macOS, then tries Music, iTunes and finally the normalized URL with
 * the default handler, stopping at the first `open` process that starts.
 */
fun openAppleMusicLink(url: String): Boolean {
    val os = System.getProperty("os.name").lowercase()
    if (!os.contains("mac")) return false

    if (File("/Applications/Music.app").exists()) {
        if (runOpenCommand("-a", "Music", url)) {
            logger().info { "Opened Apple Music link in Music app: $url" }
            return true
        }
    }
    if (File("/Applications/iTunes.app").exists()) {
        if (runOpenCommand("-a", "iTunes", url)) {
            logger().info { "Opened Apple Music link in iTunes app: $url" }
            return true
        }
    }

    val normalized = normalizeAppleMusicUrl(url)
    // If normalization leaves the URL unchanged, no third attempt is made.
    if (normalized != url && runOpenCommand(normalized)) {
        logger().info { "Opened Apple Music link via store URI: $normalized" }
        return true
    }
    return false
}

private fun runOpenCommand(vararg args: String): Boolean = try {
    // Stderr is merged into stdout and the process is not awaited, so only a failure to start
    // gives false.
    ProcessBuilder("open", *args).redirectErrorStream(true).start()
    true
} catch (e: IOException) {
    logger().warn("SourceOpeners") { "Failed macOS open ${args.joinToString(" ")}: ${e.message}" }
    false
}

/**
 * Any exception, including a malformed URI, yields false; Linux requires a registered handler for
 * the scheme.
 */
fun openUri(uri: String): Boolean = try {
    if (DesktopShell.isLinux()) {
        val scheme = URI(uri).scheme ?: return false
        DesktopShell.hasSchemeHandler(scheme) && DesktopShell.openUrl(uri)
    } else if (!Desktop.isDesktopSupported()) false else {
        val desktop = Desktop.getDesktop()
        if (!desktop.isSupported(Desktop.Action.BROWSE)) {
            false
        } else {
            val parsed = URI(uri)
            // A URI with no scheme, e.g. "example.com/x", returns false.
            val scheme = parsed.scheme?.lowercase() ?: return false

            val os = System.getProperty("os.name").lowercase()
            // On macOS a scheme outside safeSchemes, e.g. "myapp", goes to `open` rather than
            // Desktop.browse.
            if (os.contains("mac") && scheme !in safeSchemes) {
                runOpenCommand(uri)
            } else if (os.contains("win") && !isSchemeRegistered(scheme)) {
                false
            } else {
                desktop.browse(parsed)
                true
            }
        }
    }
} catch (e: Exception) {
    false
}

private fun isSchemeRegistered(scheme: String): Boolean {
    if (scheme in safeSchemes) return true
    return try {
        // reg exits with 0 only when the open-command key exists; waitFor blocks until it
        // finishes.
        val cmd = ProcessBuilder("reg", "query", "HKEY_CLASSES_ROOT\\$scheme\\shell\\open\\command")
            .redirectErrorStream(true)
            .start()
        cmd.waitFor() == 0
    } catch (e: Exception) {
        logger().warn("SourceOpeners") { "Failed to check URI scheme registration for '$scheme': ${e.message}" }
        false
    }
}

/**
 * A caught IOException is only logged, so the caller also sees null in that case.
 */
fun showFileInManager(path: String): String? {
    val file = File(path)
    if (!file.exists()) {
        val msg = "File does not exist: $path"
        logger().warn("SourceOpeners") { msg }
        return msg
    }
    try {
        val os = System.getProperty("os.name").lowercase()
        when {
            // explorer's /select opens the containing folder with the file highlighted.
            os.contains("win") -> Runtime.getRuntime().exec("explorer /select,\"${file.absolutePath}\"")
            // `open -R` reveals the file in Finder instead of opening it.
            os.contains("mac") -> Runtime.getRuntime().exec(arrayOf("open", "-R", file.absolutePath))
            else -> DesktopShell.revealFile(file)
        }
    } catch (e: IOException) {
        logger().errorWithThrowable("SourceOpeners", "Failed to show file in file manager: $path", e)
    }
    return null
}

fun isSupported(): Boolean = true

fun isPathAllowed(path: String): Boolean = true

/**
 * Unlike showFileInManager, a launch failure here returns a message, and a path that is missing or
 * not a directory returns one too.
 */
fun showDirectoryInManager(path: String): String? {
    val directory = File(path)
    if (directory.exists() && directory.isDirectory) {
        try {
            val os = System.getProperty("os.name").lowercase()
            when {
                os.contains("win") -> Runtime.getRuntime().exec(arrayOf("explorer", directory.absolutePath))
                os.contains("mac") -> Runtime.getRuntime().exec(arrayOf("open", directory.absolutePath))
                else -> DesktopShell.openFile(directory)
            }
        } catch (e: Exception) {
            val msg = "Failed to show directory in file manager: $path"
            logger().errorWithThrowable("SourceOpeners", msg, e)
            return msg
        }
    } else {
        val msg = "Directory does not exist: $path"
        logger().warn("SourceOpeners") { msg }
        return msg
    }
    return null
}

fun isAppleMusicLaunched(): Boolean = false

fun cleanupTempFiles() = Unit
