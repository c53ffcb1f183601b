package com.velnoro.platform.bandcampdownloads

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.zip.ZipFile

/**
 * Default [BandcampDownloadGateway]: writes each download to a scratch `.part` file through a
 * [PartFileWriter], then places the result in the download folder. A single track is moved into
 * place; a zip release is extracted entry by entry.
 */
class BandcampDownloader : BandcampDownloadGateway {

    override fun requestDownload(directory: String, fileName: String): ByteSink =
        // The .part lives in a hidden `.tangle-downloading` scratch folder inside [directory].
        File(directory, ".tangle-downloading").also { it.mkdirs() }
            .let { PartFileWriter(File(it, "$fileName.part")) }

    override fun downloadRelease(
        sink: ByteSink,
        destDir: String,
        dto: DownloadReleaseDto,
        formatKey: String,
        existingIds: Set<Int>,
    ): DownloadResult {
        // Only sinks returned by requestDownload work here; any other ByteSink throws
        // ClassCastException.
        val part = (sink as PartFileWriter).file
        val root = File(destDir)
        val created = mutableListOf<File>()
        // Any type other than "a" is treated as one audio file; "a" is read as a zip.
        if (dto.type != "a") {
            // An unknown formatKey still places the file, with the extension "audio".
            val ext = BandcampFormats.FORMATS.firstOrNull { it.key == formatKey }?.extension ?: "audio"
            val dest = root.resolveInside(
                FilePlacer.planPlacements(listOf("track.$ext"), dto.artist, dto.title, false)
                    .single().relativePath,
            )
            // An existing destination is kept; the .part is not moved, and the file is reported
            // but not listed as created.
            if (!dest.exists()) {
                dest.parentFile.mkdirs()
                // The file appears under its real name only when complete; this throws if the move
                // cannot be atomic.
                Files.move(part.toPath(), dest.toPath(), StandardCopyOption.ATOMIC_MOVE)
                created += dest
            }
            return DownloadResult(listOf(root.toPlacedFile(dest, null)), created.map { it.path })
        }
        // Throws if the downloaded bytes are not a valid zip.
        ZipFile(part).use { zip ->
            val entries = zip.entries().asSequence().filterNot { it.isDirectory }.toList()
            val placements = FilePlacer.planPlacements(entries.map { it.name }, dto.artist, dto.title, true)
            // Extract every missing entry as a `.name.part` beside its destination and only rename
            // onto the real name once it finished.
            val placed = placements
                .filter { it.trackNumber == null || it.trackNumber !in existingIds }
                .map { placement ->
                    val dest = root.resolveInside(placement.relativePath)
                    if (!dest.exists()) {
                        dest.parentFile.mkdirs()
                        // Leading dot keeps the unfinished file hidden under a name distinct from
                        // the destination.
                        val extractPart = File(dest.parentFile, ".${dest.name}.part")
                        zip.getInputStream(zip.getEntry(placement.entryName)).use { input ->
                            FileOutputStream(extractPart).use { input.copyTo(it) }
                        }
                        Files.move(extractPart.toPath(), dest.toPath(), StandardCopyOption.ATOMIC_MOVE)
                        created += dest
                    }
                    root.toPlacedFile(dest, placement.trackNumber)
                }
                // Images stay on disk but are left out of the placed files.
                .filterNot { FilePlacer.isImageFile(it.relativePath) }
            return DownloadResult(placed, created.map { it.path })
        }
    }

    override fun writeIndex(directory: String, paths: List<String>) {
        val root = File(directory)
        val files = paths.map { File(it) }
        files.forEach { it.delete() }
        val sessionDirs = files.mapNotNull { it.parentFile }.distinct()
        sessionDirs.forEach { dir ->
            // Prune each emptied folder and its now-empty parents, stopping at the root.
            var d: File? = dir
            // Compares with root by path string, so paths must use the same form as directory;
            // list() is null for non-folders, which ends the climb.
            while (d != null && d != root && d.list()?.isEmpty() == true) {
                val parent = d.parentFile
                d.delete()
                d = parent
            }
        }
    }

    override fun writeManifest(directory: String, entries: List<BandcampDownloadManifest.Entry>) {
        ManifestStore.write(File(directory), entries)
    }

    override fun listDownloads(directory: String): List<RecordedDownload> {
        val root = File(directory)
        return ManifestStore.load(root).map { entry ->
            RecordedDownload(entry, File(root, entry.path).path)
        }
    }

    private fun File.toPlacedFile(dest: File, trackNumber: Int?): PlacedFile =
        PlacedFile(dest.path, ManifestStore.relativePath(this, dest), trackNumber)

    /**
     * Resolves [segments] beneath this folder, failing if the result canonicalizes to anywhere
     * outside it.
     */
    private fun File.resolveInside(segments: List<String>): File {
        val resolved = segments.fold(this) { acc, part -> File(acc, part) }
        // The separator suffix rejects sibling folders sharing the prefix, such as "music2" beside
        // "music", and also rejects the root itself.
        require(resolved.canonicalPath.startsWith("$canonicalPath${File.separator}")) {
            "path escapes the download folder"
        }
        return resolved
    }

    /** Wraps the `.part` file so [flush] finishes the local download, into [file]. */
    private class PartFileWriter(val file: File) : ByteSink {
        private var out: OutputStream? = null
        override fun write(bytes: ByteArray, off: Int, len: Int) {
            (out ?: file.outputStream().buffered().also { out = it }).write(bytes, off, len)
        }
        /**
         * Flushing before any write leaves an empty .part file.
         */
        override fun flush() { (out ?: file.outputStream()).close(); out = null }
        override fun close() { runCatching { out?.close() }; out = null; file.delete() } // drop a partial
    }
}
