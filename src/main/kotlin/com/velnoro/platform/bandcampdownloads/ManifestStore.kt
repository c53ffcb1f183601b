package com.velnoro.platform.bandcampdownloads

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Moves a tangle's downloads-manifest in and out of its store directory: `downloads.json`
 * under the `.tangle` runtime subdir (see [BandcampDownloadManifest]), merges entries into it,
 * and writes it back atomically (tmp + rename, overwriting), creating `.tangle/` if it doesn't
 * exist yet. Parsing, merging and encoding live in [BandcampDownloadManifest].
 */
object ManifestStore {

    /** Reads the current entries (empty if the file is missing or unparseable — see [BandcampDownloadManifest.parseManifest]). */
    fun load(tangleDir: File): List<BandcampDownloadManifest.Entry> {
        val file = File(File(tangleDir, ".tangle"), "downloads.json")
        if (!file.isFile) return emptyList()
        // Any read or parse failure yields an empty list, so a later merge starts from nothing and
        // the write replaces the previous contents.
        return runCatching { BandcampDownloadManifest.parseManifest(file.readText()) }.getOrDefault(emptyList())
    }

    /** Merges [additions] into the on-disk manifest and writes it back. No-op if [additions] is empty. */
    fun merge(tangleDir: File, additions: List<BandcampDownloadManifest.Entry>) {
        if (additions.isEmpty()) return
        write(tangleDir, BandcampDownloadManifest.mergeEntries(load(tangleDir), additions))
    }

    /**
     * Replaces the whole manifest with entries; nothing is merged here.
     */
    fun write(tangleDir: File, entries: List<BandcampDownloadManifest.Entry>) {
        // The mkdirs result is ignored; if the directory can't be created, the write below throws.
        val runtimeDir = File(tangleDir, ".tangle").also { it.mkdirs() }
        val tmp = File(runtimeDir, "downloads.json.tmp")
        tmp.writeText(BandcampDownloadManifest.encodeManifest(entries))
        // Readers see either the old or the new file, never a partial one. Where the filesystem
        // can't rename atomically this throws and the tmp file stays behind.
        Files.move(
            tmp.toPath(),
            File(runtimeDir, "downloads.json").toPath(),
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE,
        )
    }

    /**
     * The manifest's path for a file under [tangleDir] — relative and /-separated, as written to
     * disk (platform-independent).
     */
    fun relativePath(tangleDir: File, file: File): String =
        tangleDir.toPath().relativize(file.toPath()).joinToString("/")
}
