package com.velnoro.platform.itunes

import java.awt.EventQueue
import java.awt.FileDialog
import java.io.File
import java.io.FilenameFilter
import kotlin.coroutines.resume
import com.velnoro.p3.platform.window.Dismissable

/**
 * Shows a chooser for an XML library file on the EDT and suspends until it is closed.
 * Returns the absolute path of the chosen file, or null if nothing was chosen or the
 * chooser failed.
 *
 * Cancelling the coroutine dismisses the open dialog on the EDT.
 */
suspend fun chooseLibraryPath(inDir: File?): String? =
    kotlinx.coroutines.suspendCancellableCoroutine { cont ->
        val dismissableRef =
            java.util.concurrent.atomic.AtomicReference<Dismissable?>(null)
        cont.invokeOnCancellation {
            // Dismiss whichever dialog is currently open on the EDT.
            EventQueue.invokeLater { dismissableRef.getAndSet(null)?.dismiss() }
        }
        EventQueue.invokeLater {
            // The coroutine may be cancelled before the EDT runs this block, so no dialog is
            // opened then.
            if (!cont.isActive) return@invokeLater
            val result = try {
                com.velnoro.p3.platform.window.FrameHelper.applyMacDarkAppearance()
                if (com.velnoro.p3.platform.window.FileDialogs.isLinux()) {
                    // The chooser from FileDialogs; only paths ending in .xml are accepted.
                    com.velnoro.p3.platform.window.FileDialogs
                        .showFileChooser(
                            "Choose Library.xml", "XML files (*.xml)", "xml", dismissableRef
                        )
                        ?.absolutePath
                        ?.takeIf { it.lowercase().endsWith(".xml") }
                } else {
                    val dialog = FileDialog(
                        com.velnoro.p3.platform.window.FrameHelper.findActiveFrame(),
                        "Choose Library.xml", FileDialog.LOAD
                    )
                    dialog.filenameFilter = FilenameFilter { _, name ->
                        name!!.lowercase().endsWith(".xml")
                    }
                    // A path that is not an existing directory keeps the dialog's default folder.
                    inDir?.let { dir -> if (dir.isDirectory) dialog.directory = dir.path }
                    dismissableRef.set(object : Dismissable {
                        override fun dismiss() {
                            dialog.isVisible = false
                            dialog.dispose()
                        }
                    })
                    // A FileDialog is modal, so this call blocks until the user closes it or it is
                    // dismissed.
                    dialog.isVisible = true
                    // The file is null when the user cancels or the dialog is dismissed.
                    if (dialog.directory != null && dialog.file != null) {
                        File(dialog.directory, dialog.file).absolutePath
                    } else null
                }
            } catch (e: Throwable) {
                null
            } finally {
                // Clearing the reference leaves a later cancellation nothing to dismiss.
                runCatching { dismissableRef.getAndSet(null)?.dismiss() }
            }
            // After cancellation the caller has already resumed, so the result is dropped.
            if (cont.isActive) cont.resume(result)
        }
    }
