/*
 * Runs a Flatpak self-update by writing a Python script that drives the portal over the session
 * bus through GObject introspection, then running it and judging its exit code. runPortalUpdate
 * first checks that python3 can import gi, writes the portalMonitorScript text into the download
 * directory, runs it, and deletes it. Success needs exit 0 and output free of permission wording.
 * The run and downloadDirectory parameters let callers replace the process runner and the target
 * directory.
 */
package com.velnoro.p3.domain.update

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.writeText

/** Updates a Flatpak install through the `org.freedesktop.portal.Flatpak` update monitor. */
object PortalUpdater {
    /**
     * The script creates an update monitor, subscribes to its Progress signals, calls Update, and
     * exits 0 only when a status of 2 arrives. A status of 1 or 3, a failed D-Bus call, or 600
     * seconds without an end exits 1. Signals arriving before the monitor path is stored are
     * ignored.
     */
    fun portalMonitorScript(): String =
        """
        import sys
        from gi.repository import Gio, GLib

        BUS = "org.freedesktop.portal.Flatpak"
        PATH = "/org/freedesktop/portal/Flatpak"
        INTERFACE = "org.freedesktop.portal.Flatpak.UpdateMonitor"
        DONE = 2
        EMPTY = 1
        FAILED = 3

        bus = Gio.bus_get_sync(Gio.BusType.SESSION, None)
        state = {"path": None, "finished": False, "ok": False}
        loop = GLib.MainLoop()

        def finish(ok):
            state["finished"] = True
            state["ok"] = ok
            if loop.is_running():
                loop.quit()

        def on_signal(connection, sender, object_path, interface, signal, params, *rest):
            if state["path"] is None or object_path != state["path"]:
                return
            if signal != "Progress":
                return
            info = params.unpack()[0]
            status = info.get("status")
            if status == DONE:
                finish(True)
            elif status == EMPTY or status == FAILED:
                finish(False)

        bus.signal_subscribe(BUS, INTERFACE, None, None, None, Gio.DBusSignalFlags.NONE, on_signal)

        portal = Gio.DBusProxy.new_sync(
            bus, Gio.DBusProxyFlags.NONE, None, BUS, PATH, BUS, None,
        )
        try:
            created = portal.call_sync(
                "CreateUpdateMonitor",
                GLib.Variant("(a{sv})", ({},)),
                Gio.DBusCallFlags.NONE,
                30000,
                None,
            )
        except Exception as error:
            sys.stderr.write(str(error) + "\n")
            sys.exit(1)
        state["path"] = created.unpack()[0]

        monitor = Gio.DBusProxy.new_sync(
            bus, Gio.DBusProxyFlags.NONE, None, BUS, state["path"], INTERFACE, None,
        )
        try:
            monitor.call_sync(
                "Update",
                GLib.Variant("(sa{sv})", ("", {})),
                Gio.DBusCallFlags.NONE,
                30000,
                None,
            )
        except Exception as error:
            sys.stderr.write(str(error) + "\n")
            sys.exit(1)

        def overall_timeout():
            if not state["finished"]:
                finish(False)
            return False

        GLib.timeout_add_seconds(600, overall_timeout)
        loop.run()
        sys.exit(0 if state["ok"] else 1)
        """.trimIndent() + "\n"

    /** Drives `org.freedesktop.portal.Flatpak.UpdateMonitor` from a sandboxed Linux process. */
    fun runPortalUpdate(
        run: (List<String>, Long) -> CommandResult? = { c, t -> runProcess(c, t) },
        downloadDirectory: () -> Path = ::updateDownloadDirectory,
    ): Boolean {
        // A null result (the interpreter could not be run) or a failed gi import ends the update
        // as false before anything is written.
        val probe = run(listOf("python3", "-c", "import gi"), 20) ?: return false
        if (probe.exitCode != 0) return false

        val scriptPath =
            try {
                // Any failure here returns false, including one thrown by downloadDirectory
                // itself.
                downloadDirectory().resolve("flatpak-portal-update.py").also { it.writeText(portalMonitorScript()) }
            } catch (e: Exception) {
                return false
            }

        // 620 seconds leaves 20 seconds beyond the script's own 600-second timeout, so the script
        // can normally report failure itself before the runner gives up.
        val result = run(listOf("python3", scriptPath.toString()), 620)
        // The file is removed whatever the result, including when run returned null.
        Files.deleteIfExists(scriptPath)
        // Even exit 0 counts as failure if the captured output mentions a permission problem; for
        // example, "Permission denied" lowercases to text containing "permission".
        return result != null && result.exitCode == 0 && !isPermissionError(result.output)
    }

    // Whether the process output reports a denied permission.
    fun isPermissionError(stderr: String): Boolean {
        // Lowercasing makes every check case-insensitive, so
        // "org.freedesktop.portal.Error.NotAllowed" matches the third test.
        val l = stderr.lowercase()
        return l.contains("permission") ||
            l.contains("not allowed") ||
            l.contains("org.freedesktop.portal.error.notallowed")
    }

    // flatpak-spawn invocation of the `tangle` command with `--latest-version`.
    fun latestVersionCommand(): List<String> = listOf("flatpak-spawn", "--latest-version", "--", "tangle")

    /**
     * This is the default runner for runPortalUpdate; callers may pass their own run lambda
     * instead.
     */
    private fun runProcess(
        command: List<String>,
        timeoutSeconds: Long,
    ): CommandResult? = UpdateShell.runProcessOrNull(command, timeoutSeconds)
}
