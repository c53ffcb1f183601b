/*
 * Shows a modal open-file chooser limited to one file extension and returns the chosen file, or
 * null. While the dialog is being built, a handle that hides and disposes it is stored in the
 * caller's AtomicReference, so other code can close the chooser while showOpenDialog blocks. The
 * parent comes from FrameHelper.findActiveFrame.
 */
package com.velnoro.p3.platform.window

import java.awt.Component
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import javax.swing.JDialog
import javax.swing.JFileChooser
import javax.swing.filechooser.FileFilter
import javax.swing.filechooser.FileNameExtensionFilter

object FileDialogs {
    fun isLinux(osName: String = System.getProperty("os.name").orEmpty()): Boolean =
        osName.lowercase().contains("linux")

    fun createFileFilter(description: String, extension: String): FileFilter =
        FileNameExtensionFilter(description, extension)

    fun showFileChooser(
        title: String,
        description: String,
        extension: String,
        dismissRef: AtomicReference<Dismissable?>,
    ): File? {
        val chooser = object : JFileChooser() {
            override fun createDialog(parent: Component?): JDialog {
                val dialog = super.createDialog(parent)
                // This is set each time a dialog is created, overwriting any earlier handle, and
                // it is not cleared when the chooser returns.
                dismissRef.set(object : Dismissable {
                    override fun dismiss() {
                        dialog.isVisible = false
                        dialog.dispose()
                    }
                })
                return dialog
            }
        }

        chooser.dialogTitle = title
        chooser.fileSelectionMode = JFileChooser.FILES_ONLY
        chooser.isMultiSelectionEnabled = false
        // Only the extension filter is offered, so the user cannot switch to showing all files.
        chooser.isAcceptAllFileFilterUsed = false
        chooser.fileFilter = createFileFilter(description, extension)

        val result = chooser.showOpenDialog(FrameHelper.findActiveFrame())
        return if (result == JFileChooser.APPROVE_OPTION) {
            // Any result other than approve yields null. An approved selection that is not an
            // existing regular file also yields null.
            chooser.selectedFile?.takeIf { it.isFile }
        } else {
            null
        }
    }
}
