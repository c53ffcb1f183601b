/*
 * Opens URLs and files, and shows files in a file manager, by trying external commands first and
 * falling back to AWT Desktop. On Linux, openUrl and openFile pass the target to xdg-open and use
 * the AWT BROWSE or OPEN action only when that process cannot be started; on other systems they go
 * straight to AWT. openTarget and revealFile first run a command with a short timeout, then fall
 * back to openUrl or openFile. Failures are logged and returned as false rather than thrown.
 */
package com.velnoro.music.platform

import com.velnoro.p3.logging.Logger2
import java.awt.Desktop
import java.io.File
import java.io.IOException
import java.net.URI
import java.util.concurrent.TimeUnit

object DesktopShell {
    /**
     * Lower-case scheme names that hasSchemeHandler accepts without asking xdg-mime.
     */
    private val SUPPORTED_SCHEMES = setOf("http", "https", "mailto", "file", "ftp")

    private fun logger(): Logger2 = Logger2.get()

    /**
     * Computed once when the object is initialised; a missing os.name property counts as not
     * Linux.
     */
    private val IS_LINUX = System.getProperty("os.name").orEmpty()
        .lowercase().contains("linux")

    fun isLinux(): Boolean = IS_LINUX

    fun openUrl(url: String): Boolean {
        // xdg-open counts as success as soon as it starts, so a URL it then fails to open never
        // reaches the AWT fallback.
        if (IS_LINUX && tryXdgOpen(url)) return true
        return runDesktopAction(Desktop.Action.BROWSE) { browseWith(url, it) }
    }

    fun openTarget(url: String): Boolean {
        // Falls back to openUrl when the command is missing, exits non-zero or runs longer than
        // three seconds.
        if (runCommand(listOf("/usr/bin/open", url))) return true
        return openUrl(url)
    }

    fun openFile(file: File): Boolean {
        if (IS_LINUX && tryXdgOpen(file.absolutePath)) return true
        return runDesktopAction(Desktop.Action.OPEN) { openWith(file, it) }
    }

    fun revealFile(file: File): Boolean {
        // If the file manager call fails, the containing directory is opened instead; a file with
        // no parent is opened itself.
        if (runCommand(dbusShowItemCommand(file))) return true
        val parent = file.absoluteFile.parentFile ?: file
        return openFile(parent)
    }

    fun hasSchemeHandler(scheme: String): Boolean {
        val lower = scheme.lowercase()
        if (lower in SUPPORTED_SCHEMES) return true
        // Any exception while starting or reading the process yields false. The output is read to
        // the end before waitFor, so the five-second limit only starts once the stream closes.
        return runCatching {
            val process = ProcessBuilder(xdgMimeQueryCommand(scheme))
                .redirectErrorStream(true)
                .start()
            val output = process.inputStream.bufferedReader().readText()
            // exitValue is reached only after waitFor returned true, so the process has already
            // ended; a blank reply counts as no handler.
            process.waitFor(5, TimeUnit.SECONDS) && process.exitValue() == 0 && output.isNotBlank()
        }.getOrDefault(false)
    }

    fun dbusShowItemCommand(file: File): List<String> {
        val uri = file.absoluteFile.toPath().toUri().toString()
        // Commas in the URI are percent-encoded for the array:string argument.
        return listOf(
            "dbus-send", "--session", "--print-reply", "--reply-timeout=2000",
            "--dest=org.freedesktop.FileManager1",
            "--type=method_call",
            "/org/freedesktop/FileManager1",
            "org.freedesktop.FileManager1.ShowItems",
            "array:string:${uri.replace(",", "%2C")}",
            "string:",
        )
    }

    fun xdgMimeQueryCommand(scheme: String): List<String> =
        listOf("xdg-mime", "query", "default", "x-scheme-handler/${scheme.lowercase()}")

    /**
     * Success means only that the process started; it is not waited for and its exit code is never
     * checked.
     */
    private fun tryXdgOpen(uri: String): Boolean = try {
        ProcessBuilder("xdg-open", uri)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        true
    } catch (e: IOException) {
        logger().warn("DesktopShell") { xdgOpenUnavailableMessage(e) }
        false
    }

    private fun runCommand(command: List<String>): Boolean = try {
        val process = ProcessBuilder(command)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        // A process still running after three seconds is destroyed and reported as a failure.
        if (process.waitFor(3, TimeUnit.SECONDS)) {
            process.exitValue() == 0
        } else {
            process.destroy()
            false
        }
    } catch (e: IOException) {
        logger().warn("DesktopShell") { commandUnavailableMessage(command, e) }
        false
    }

    /**
     * Both support checks run before block, so block only ever gets a desktop that supports
     * action; any exception from block, including a malformed URI in browseWith, is logged and
     * turned into false.
     */
    private fun runDesktopAction(action: Desktop.Action, block: (Desktop) -> Unit): Boolean {
        if (!Desktop.isDesktopSupported()) {
            logger().warn("DesktopShell") { awtUnsupportedMessage() }
            return false
        }
        val desktop = Desktop.getDesktop()
        if (!desktop.isSupported(action)) {
            logger().warn("DesktopShell") { actionUnsupportedMessage(action) }
            return false
        }
        return try {
            block(desktop)
            true
        } catch (e: Exception) {
            logger().errorWithThrowable("DesktopShell", "AWT Desktop action $action failed", e)
            false
        }
    }

    private fun browseWith(url: String, desktop: Desktop) {
        desktop.browse(URI(url))
    }

    private fun openWith(file: File, desktop: Desktop) {
        desktop.open(file)
    }

    private fun xdgOpenUnavailableMessage(e: IOException): String =
        "xdg-open is unavailable: ${e.message}"

    private fun commandUnavailableMessage(command: List<String>, e: IOException): String =
        "${command.first()} is unavailable: ${e.message}"

    private fun awtUnsupportedMessage(): String =
        "AWT Desktop is not supported (headless environment?)"

    private fun actionUnsupportedMessage(action: Desktop.Action): String =
        "AWT Desktop action $action is not supported"
}
