package com.velnoro.p3.platform.deeplink

import com.velnoro.p3.logging.Logger
import com.velnoro.p3.platform.window.ActiveWindow
import java.awt.EventQueue
import java.awt.Frame
import java.util.concurrent.atomic.AtomicBoolean

object DesktopDeepLink {
    /**
     * Set when focus was requested before any window existed. flushDeferredFocus consumes it once.
     */
    private val pendingFocus = AtomicBoolean(false)

    private val logger: Logger get() = Logger.instance()

    /**
     * Tries to focus immediately, but sets pendingFocus in case the window
     * isn't visible yet.
     */
    fun deferFocus() {
        if (!tryFocus()) {
            pendingFocus.set(true)
        }
    }

    /**
     * If there's a pending focus request, execute it now.
     */
    fun flushDeferredFocus() {
        // getAndSet clears the request first, so concurrent flushes focus at most once. A failed
        // retry is not queued again.
        if (pendingFocus.getAndSet(false)) {
            tryFocus()
        }
    }

    /**
     * Try to focus the window immediately. Returns true if successful,
     * false if no window is available (caller should use deferred mechanism).
     */
    fun tryFocus(): Boolean {
        val window = ActiveWindow.getWindow()
        if (window == null) {
            // Window not visible yet, so only try macOS app activation
            activateOnMac()
            return false
        }
        // True means focus was scheduled on the AWT event thread, not that it succeeded.
        EventQueue.invokeLater { focusWindow(window) }
        return true
    }

    /**
     * On macOS, brings this process to the front via AppleScript.
     */
    private fun activateOnMac() {
        val os = System.getProperty("os.name").orEmpty().lowercase()
        if (!os.contains("mac")) return

        val pid = ProcessHandle.current().pid()
        // Best effort; a failure to start osascript is ignored.
        runCatching {
            ProcessBuilder(
                "osascript", "-e",
                "tell application \"System Events\" to set frontmost of the first process whose unix id is $pid to true",
            ).redirectErrorStream(true).start()
        }
    }

    private fun focusWindow(window: java.awt.Window) {
        try {
            // Clears only the ICONIFIED bit, so a maximized state survives the restore.
            if (window is Frame && window.extendedState and Frame.ICONIFIED != 0) {
                window.extendedState = window.extendedState and Frame.ICONIFIED.inv()
            }
            window.isVisible = true
            window.toFront()
            window.requestFocus()
            // Briefly pinning on top raises the window over others, then restores normal stacking.
            window.isAlwaysOnTop = true
            window.isAlwaysOnTop = false

            activateOnMac()
        } catch (e: Exception) {
            logger.warn("DesktopDeepLink") { "Failed to bring main window to front: ${e.message}" }
        }
    }
}
