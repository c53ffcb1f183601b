/*
 * Lets a coroutine choose a CSV file and get back a PickResult. pickCsvFile suspends and posts
 * openDialog to the event thread through onEdt, then resumes with the dialog's result unless the
 * caller was cancelled first. Each dialog stores a Dismissable in a shared AtomicReference, so
 * cancellation can close a dialog that is still open. On Linux the FileDialogs chooser is used,
 * and on other systems an AWT FileDialog.
 */
package com.velnoro.app.data.file

import com.velnoro.p3.platform.window.Dismissable
import com.velnoro.p3.platform.window.FileDialogs
import com.velnoro.p3.platform.window.FrameHelper
import java.awt.EventQueue
import java.awt.FileDialog
import java.io.File
import java.io.FilenameFilter
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun pickCsvFile(
    onEdt: (Runnable) -> Unit = { EventQueue.invokeLater(it) },
    openDialog: (AtomicReference<Dismissable?>) -> PickResult = ::openCsvFileDialog
): PickResult = suspendCancellableCoroutine { continuation ->
    val activeDialog = AtomicReference<Dismissable?>()
    // Close a dialog that is still open when the caller is cancelled.
    continuation.invokeOnCancellation {
        // Cancellation can arrive on any thread, so dismissal is posted to the event queue.
        // getAndSet(null) means only one caller gets to dismiss the dialog.
        EventQueue.invokeLater {
            activeDialog.getAndSet(null)?.dismiss()
        }
    }
    onEdt(Runnable {
        // Skips the dialog entirely if cancellation happened before this runnable ran.
        if (!continuation.isActive) return@Runnable
        val result = openDialog(activeDialog)
        // A dialog closed by cancellation still returns a result, and that result is dropped here.
        if (continuation.isActive) {
            continuation.resume(result)
        }
    })
}

private fun openCsvFileDialog(activeDialog: AtomicReference<Dismissable?>): PickResult = try {
    FrameHelper.applyMacDarkAppearance()
    if (FileDialogs.isLinux()) {
        openNativeCsvChooser(activeDialog)
    } else {
        openAwtCsvDialog(activeDialog)
    }
} catch (throwable: Throwable) {
    PickResult.Error("Couldn't open the file picker. Please try again.", throwable)
} finally {
    // Runs even on error, and runCatching stops a failing dismiss from replacing the returned
    // result.
    runCatching { activeDialog.getAndSet(null)?.dismiss() }
}

private fun openNativeCsvChooser(activeDialog: AtomicReference<Dismissable?>): PickResult {
    val file = FileDialogs.showFileChooser(
        title = "Select CSV File",
        description = "CSV files (*.csv)",
        extension = "csv",
        dismissRef = activeDialog
    ) ?: return PickResult.Cancelled
    // Re-checks the extension case-insensitively, so data.CSV passes but notes.txt becomes an
    // Error.
    return if (file.name.lowercase().endsWith(".csv")) {
        PickResult.Picked(path = file.absolutePath, fileName = file.name)
    } else {
        PickResult.Error("Please select a .csv file.")
    }
}

private fun openAwtCsvDialog(activeDialog: AtomicReference<Dismissable?>): PickResult {
    val dialog = FileDialog(
        FrameHelper.findActiveFrame(),
        "Select CSV File",
        FileDialog.LOAD
    )
    dialog.filenameFilter = FilenameFilter { _, name -> name!!.lowercase().endsWith(".csv") }
    activeDialog.set(Dismissable {
        dialog.isVisible = false
        dialog.dispose()
    })
    // Blocks until the modal dialog closes. The directory or file stays null when the user
    // cancels.
    dialog.isVisible = true
    val directory = dialog.directory
    val fileName = dialog.file
    return if (directory != null && fileName != null) {
        PickResult.Picked(path = File(directory, fileName).absolutePath, fileName = fileName)
    } else {
        PickResult.Cancelled
    }
}
