package com.velnoro.app.data.file

import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.platform.tangle.HomeDirectory
import com.velnoro.p3.platform.tangle.PathExpander
import com.velnoro.p3.platform.window.Dismissable
import com.velnoro.p3.platform.window.FileDialogs
import com.velnoro.p3.platform.window.FrameHelper
import com.velnoro.p3.platform.window.NativeFolderDialogs
import java.awt.EventQueue
import java.awt.FileDialog
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FilenameFilter
import java.util.concurrent.atomic.AtomicReference
import javax.sound.sampled.AudioSystem
import javax.swing.JFileChooser
import kotlin.coroutines.resume
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.suspendCancellableCoroutine
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.jaudiotagger.tag.Tag
import org.jaudiotagger.tag.wav.WavTag

private fun getLogger(): Logger2 = Logger2.getInstance()

suspend fun pickDbFile(): ImportResult = when (val result = openDbFileDialogAsync()) {
    is OpenResult.Picked -> if (result.path.lowercase().endsWith(".db")) {
        ImportResult.Picked(result.path)
    } else {
        ImportResult.Error(DbFilePickFailure.InvalidExtension, "Please select a .db file.")
    }

    OpenResult.Cancelled -> ImportResult.Cancelled
    is OpenResult.OpenFailed -> ImportResult.Error(
        reason = DbFilePickFailure.PickerOpenFailed,
        message = "Couldn't open the file picker. Please try again.",
        cause = result.cause,
    )
}

// The picker runs through [runner] (the EDT by default). The AtomicReference handle lets the
// cancellation handler dismiss the visible dialog right away rather than waiting for the picker
// to return.
internal suspend fun openDbFileDialogAsync(
    runner: (Runnable) -> Unit = { runnable -> EventQueue.invokeLater(runnable) },
    dialog: (AtomicReference<Dismissable?>) -> OpenResult = ::openDbFileDialog,
): OpenResult = suspendCancellableCoroutine { continuation ->
    val dialogRef = AtomicReference<Dismissable?>()
    // The cancellation handler always dismisses on the EDT, whatever [runner] is. getAndSet(null)
    // means it and the finally block in openDbFileDialog dismiss at most once between them.
    continuation.invokeOnCancellation { EventQueue.invokeLater { dialogRef.getAndSet(null)?.dismiss() } }
    runner(Runnable {
        // If cancellation happened before the runnable got its turn, the dialog is never shown.
        if (!continuation.isActive) return@Runnable
        // Only resume a continuation that is still active; one cancelled while the dialog
        // was open must not be resumed.
        val result = dialog(dialogRef)
        if (continuation.isActive) {
            continuation.resume(result)
        }
    })
}

/**
 * Shows a file-open dialog for a database file and returns the chooser's outcome, or
 * [OpenResult.OpenFailed] if the dialog itself can't be shown. The dialog handle is
 * always cleared and dismissed afterwards.
 */
private fun openDbFileDialog(dialogRef: AtomicReference<Dismissable?>): OpenResult = try {
    // Apply dark appearance on macOS so the dialog picks the dark theme.
    FrameHelper.applyMacDarkAppearance()
    when {
        FileDialogs.isLinux() -> pickDbFileNative(dialogRef)
        else -> openAwtFileDialog(dialogRef)
    }
} catch (e: Throwable) {
    OpenResult.OpenFailed(e)
} finally {
    // Clearing the handle stops a later cancellation from dismissing a dialog that has already
    // closed. runCatching keeps a failing dismiss from replacing the result.
    runCatching { dialogRef.getAndSet(null)?.dismiss() }
}

private fun pickDbFileNative(dialogRef: AtomicReference<Dismissable?>): OpenResult =
    FileDialogs.showFileChooser("Select Database File", "Database files (*.db)", "db", dialogRef)
        ?.let { OpenResult.Picked(it.absolutePath) }
        ?: OpenResult.Cancelled

private fun openAwtFileDialog(dialogRef: AtomicReference<Dismissable?>): OpenResult {
    // java.awt.FileDialog is intentional here (the Linux preferred path is handled earlier).
    val fileDialog = FileDialog(FrameHelper.findActiveFrame(), "Select Database File", FileDialog.LOAD).apply {
        filenameFilter = FilenameFilter { _, name -> name.lowercase().endsWith(".db") }
    }
    // Handle that lets cancellation dismiss the visible dialog.
    dialogRef.set(Dismissable {
        fileDialog.isVisible = false
        fileDialog.dispose()
    })
    // The LOAD dialog is modal, so this blocks until the user closes it or cancellation dismisses
    // it.
    fileDialog.isVisible = true

    // A cancelled or dismissed dialog leaves directory or file null, which is reported as
    // Cancelled.
    return if (fileDialog.directory != null && fileDialog.file != null) {
        OpenResult.Picked(File(fileDialog.directory, fileDialog.file).absolutePath)
    } else {
        OpenResult.Cancelled
    }
}

internal suspend fun pickFolderPath(initialDirectory: String?): String {
    // A registered path resolver takes precedence over the folder picker.
    FileHooks.pathResolver?.let { return it.invoke(initialDirectory) }
    // A cancel, or a pick that held only blank paths, yields an empty string.
    return browseFoldersAsync(initialDirectory, browse = { startDir -> browseFolder(startDir, allowMultiple = false) }).firstOrNull().orEmpty()
}

internal suspend fun pickFolderPaths(initialDirectory: String?): List<String> =
    browseFoldersAsync(initialDirectory, browse = { startDir -> browseFolder(startDir, allowMultiple = true) })

// macOS uses the native folder dialog and remembers access to the picked folders; other
// platforms use the Swing chooser.
private fun browseFolder(startDir: String?, allowMultiple: Boolean): MultiPickResult {
    val os = System.getProperty("os.name").lowercase()
    return when {
        // On macOS the picked folders are remembered only when the native dialog returns a pick.
        os.contains("mac") -> NativeFolderDialogs.browse(startDir, allowMultiple).also { result ->
            if (result is MultiPickResult.Picked) {
                FolderAccessHolder.folderAccess.saveAll(result.paths)
            }
        }
        else -> browseFolderSwing(startDir, allowMultiple)
    }
}

internal suspend fun browseFoldersAsync(
    initialDirectory: String?,
    runner: (Runnable) -> Unit = { runnable -> EventQueue.invokeLater(runnable) },
    browse: (String?) -> MultiPickResult,
): List<String> = suspendCancellableCoroutine { continuation ->
    runner(Runnable {
        if (!continuation.isActive) return@Runnable
        val result = browse(initialDirectory)
        // See openDbFileDialogAsync's own guard for the identical race.
        if (continuation.isActive) {
            continuation.resume(
                when (result) {
                    is MultiPickResult.Picked -> result.paths.filter(String::isNotBlank)
                    MultiPickResult.Cancelled -> emptyList()
                },
            )
        }
    })
}

private fun browseFolderSwing(startDir: String?, allowMultiple: Boolean): MultiPickResult = try {
    // Apply dark appearance on macOS so the chooser picks the dark theme.
    FrameHelper.applyMacDarkAppearance()
    val fileChooser = JFileChooser().apply {
        fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        dialogTitle = if (allowMultiple) "Select Folders" else "Select Directory"
        isAcceptAllFileFilterUsed = false
        isMultiSelectionEnabled = allowMultiple
        startDir?.let { currentDirectory = File(it) }
    }
    if (fileChooser.showOpenDialog(FrameHelper.findActiveFrame()) == JFileChooser.APPROVE_OPTION) {
        val selectedFiles = fileChooser.selectedFiles
        // In single-select mode selectedFiles can be empty, so the single selectedFile is used
        // instead.
        val paths = selectedFiles.takeIf { allowMultiple && it.isNotEmpty() }?.toList()
            ?: listOfNotNull(fileChooser.selectedFile)
        MultiPickResult.Picked(paths.map { it.absolutePath })
    } else {
        MultiPickResult.Cancelled
    }
} catch (_: Throwable) {
    // Any failure to build or show the chooser is reported as a cancel, so callers get an empty
    // result.
    MultiPickResult.Cancelled
}

/**
 * Synchronous check whether [path] is readable, needs access to be granted, or is unavailable.
 */
internal fun checkFolderAvailability(path: String): FolderAvailability {
    val folder = File(path)
    return when {
        isReadable(folder) -> FolderAvailability.Readable
        FolderAccessHolder.folderAccess.needsAccessFor(path) -> FolderAvailability.NeedsAccess
        // Read again after the access lookup.
        isReadable(folder) -> FolderAvailability.Readable
        else -> FolderAvailability.Unavailable
    }
}

private fun isReadable(folder: File): Boolean = runCatching {
    // && binds tighter than ||. A directory counts as readable only if it can be listed. Any
    // exception counts as unreadable.
    folder.isDirectory && folder.list() != null || folder.isFile && folder.canRead()
}.getOrDefault(false)

/**
 * Emits [path] itself if it is a file, or the path of every file found by walking it if it is a
 * directory; emits nothing otherwise.
 */
internal fun findDbFiles(path: String): Flow<String> = flow {
    val folder = File(path)
    if (folder.exists() && folder.isFile) {
        emit(folder.absolutePath)
    } else if (folder.exists() && folder.isDirectory) {
        // walk() recurses top-down and emits every file, not only .db files.
        folder.walk()
            .filter(File::isFile)
            .forEach { emit(it.absolutePath) }
    }
}

// Non-recursive: returns the absolute paths of [path]'s direct file children only, or an empty
// list if [path] is not an existing directory or can't be listed.
internal fun listFilePaths(path: String): List<String> {
    val folder = File(path)
    if (!folder.exists() || !folder.isDirectory) return emptyList()
    // listFiles() returns null when the directory can't be listed, which maps to an empty list.
    return folder.listFiles()?.filter { it.isFile }?.map { it.absolutePath } ?: emptyList()
}

/**
 * A getFirst that throws, or a blank value, both give null, so the caller can move on to the next
 * tag.
 */
private fun readTagValue(tag: Tag, key: FieldKey): String? = runCatching { tag.getFirst(key) }.getOrNull()?.takeIf { it.isNotBlank() }

// Falls back to a wav file's existing ID3 tag, then its INFO tag, when the generic tag
// yields nothing.
private fun readTagWithFallback(tag: Tag, key: FieldKey): String? {
    readTagValue(tag, key)?.let { return it }
    if (tag !is WavTag) return null
    val fallbackTags = listOfNotNull(
        tag.getID3Tag().takeIf { tag.isExistingId3Tag },
        tag.infoTag.takeIf { tag.isExistingInfoTag },
    )
    // The ID3 tag is tried before the INFO tag, and only tags that already exist in the file are
    // used.
    return fallbackTags.firstNotNullOfOrNull { readTagValue(it, key) }
}

/**
 * Reads audio metadata from [path], trying jaudiotagger first, then falling back to
 * [AudioSystem.getAudioFileFormat].
 *
 * Returns the metadata map, or an empty map if the file doesn't exist or the fallback fails
 * (the failure is logged).
 */
internal fun readAudioMetadata(path: String): Map<String, Any?> {
    val audioFile = File(path)
    if (!audioFile.exists()) return emptyMap()

    // Try jaudiotagger first (more complete tag reading)
    try {
        val file = AudioFileIO.read(audioFile)
        val tag = file.tag
        val header = file.audioHeader

        val metadata = mutableMapOf<String, Any>()
        metadata.putIfNotBlank("title", readTagWithFallback(tag, FieldKey.TITLE))
        metadata.putIfNotBlank("author", readTagWithFallback(tag, FieldKey.ARTIST))
        metadata.putIfNotBlank("album", readTagWithFallback(tag, FieldKey.ALBUM))
        metadata.putIfNotBlank("genre", readTagWithFallback(tag, FieldKey.GENRE))
        metadata.putIfNotBlank("date", readTagWithFallback(tag, FieldKey.YEAR))
        metadata.putIfNotBlank("mp3.id3tag.track", readTagWithFallback(tag, FieldKey.TRACK))
        metadata.putIfNotBlank("mp3.id3tag.v2.tbp", readTagWithFallback(tag, FieldKey.BPM))
        metadata.putIfNotBlank("mp3.id3tag.v2.tkey", readTagWithFallback(tag, FieldKey.KEY))
        // jaudiotagger reports the track length in seconds, so this stores microseconds: 3.5 s
        // becomes 3,500,000. This key is always set, so the map below is never empty and the
        // AudioSystem fallback runs only when reading throws.
        metadata["duration"] = (header.preciseTrackLength * 1_000_000L)

        tag.firstArtwork?.let { artwork ->
            metadata["image"] = artwork.binaryData
        }

        if (metadata.isNotEmpty()) return metadata
    } catch (_: Exception) {
        // Fall through to AudioSystem
    }

    // Fallback to AudioSystem + properties()
    return try {
        val format = AudioSystem.getAudioFileFormat(audioFile)
        val props = format.properties().toMutableMap()
        // Derive the duration from frame length and rate when the format has no duration entry.
        if (!props.containsKey("duration")) {
            val frameLength = format.frameLength
            val frameRate = format.format.frameRate
            if (frameLength != AudioSystem.NOT_SPECIFIED &&
                frameRate != -1f &&
                frameRate > 0
            ) {
                // Frames over rate gives seconds, scaled to microseconds like the jaudiotagger
                // branch: 441,000 frames at 44,100 Hz is 10 s, stored as 10,000,000.
                props["duration"] = ((frameLength / frameRate.toDouble()) * 1_000_000L).toLong()
            }
        }
        if (props.containsKey("image")) {
            // This assumes the image arrives as a ByteArrayInputStream. Any other type throws and
            // lands in the catch below, which returns an empty map.
            props["image"] = (props["image"] as ByteArrayInputStream).readBytes()
        }
        // The loop walks a copy of the entries, so the map can be written during it.
        for ((key, value) in props.entries.toList()) {
            if (value is String) {
                props[key] = TextSanitizer.sanitize(value)
            }
        }
        props
    } catch (e: Exception) {
        getLogger().errorWithThrowable("FileChooser", "Error reading metadata for $path: ${e.message}", e)
        emptyMap()
    }
}

private fun MutableMap<String, Any>.putIfNotBlank(key: String, value: String?) {
    // The value is checked again after sanitizing, since sanitizing can leave only blanks, and
    // blank values are never stored.
    value?.takeIf { it.isNotBlank() }?.let(TextSanitizer::sanitize)?.takeIf { it.isNotBlank() }?.let { this[key] = it }
}

/**
 * Returns the expanded Rekordbox root directory if it contains a `master.db` file, or `null`
 * otherwise.
 */
internal suspend fun findMasterDbPath(): String? {
    val rekordboxDir = PathExpander.expand(HomeDirectory.rekordboxRoot())
    val masterDb = File(rekordboxDir, "master.db")
    // The directory is returned, not the master.db path inside it.
    return rekordboxDir.takeIf { masterDb.exists() && masterDb.isFile }
}
