/*
 * Picks a frame to parent dialogs, and on macOS requests the dark system appearance through a
 * property.
 */
package com.velnoro.p3.platform.window

import java.awt.Dialog
import java.awt.Frame
import java.awt.KeyboardFocusManager

object FrameHelper {

    fun findActiveFrame(): Frame? {
        // The lookup order is the window held by ActiveWindow, then the focused frame or the frame
        // that owns a focused dialog, then the first displayable, showing frame; the result is
        // null if none qualifies.
        val provided = ActiveWindow.window
        if (provided is Frame && provided.isDisplayable) return provided

        val active = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow
        when (active) {
            is Frame -> if (active.isDisplayable) return active
            is Dialog -> {
                val owner = active.owner as? Frame
                if (owner != null && owner.isDisplayable) return owner
            }
        }

        return Frame.getFrames().firstOrNull { it.isDisplayable && it.isShowing }
    }

    fun applyMacDarkAppearance() {
        val os = System.getProperty("os.name").lowercase()
        // Any os.name without "mac" leaves the property unset.
        if (!os.contains("mac")) return

        // Force the dark Aqua appearance on macOS.
        System.setProperty("apple.awt.application.appearance", "NSAppearanceNameDarkAqua")
    }

}
