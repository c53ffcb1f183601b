/*
 * Shows a folder picker by setting a JVM-wide AWT property that switches FileDialog to
 * directories, showing the dialog until the user closes it, and clearing the property in finally.
 */
package com.velnoro.p3.platform.window

import com.velnoro.app.data.file.MultiPickResult
import java.awt.FileDialog

/**
 * The macOS folder dialog: an AWT file dialog switched to directories for the time it is shown.
 */
object NativeFolderDialogs {
    fun browse(startDir: String?, allowMultiple: Boolean): MultiPickResult {
        val key = "apple.awt.fileDialogForDirectories"
        // Set before the dialog is created and shown, so the dialog lists folders instead of
        // files.
        System.setProperty(key, "true")
        try {
            val dialog = FileDialog(
                FrameHelper.findActiveFrame(),
                if (allowMultiple) "Select Folders" else "Select Directory",
                FileDialog.LOAD,
            )
            dialog.isMultipleMode = allowMultiple
            startDir?.let { dialog.directory = it }
            dialog.isVisible = true
            val paths = dialog.files.orEmpty().map { it.absolutePath }
            dialog.dispose()
            // No selected paths counts as Cancelled.
            return if (paths.isEmpty()) MultiPickResult.Cancelled else MultiPickResult.Picked(paths)
        } finally {
            // Cleared even when showing the dialog throws, so later file dialogs pick files again.
            System.clearProperty(key)
        }
    }
}
