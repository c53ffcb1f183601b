/*
 * Loads an iTunes library snapshot on the default dispatcher and reuses it for fifteen seconds per
 * library root. The root comes from the first stored ITunesFile source record. A root ending in
 * .xml is parsed directly. Otherwise the loader tries, in order, the provider's file, the helper
 * binary or native source file through ITunesSnapshotLoader2, and finally the root path read as
 * XML. When useCache is false, only an .xml root is accepted.
 */
package com.velnoro.platform.itunes

import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.SourceType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

class ITunesLibraryLoader(
    private val recordSource: SourceRepository,
    private val musicFolder: File? = findNativeSourceFile(),
    private val libraryXmlFile: File? = findHelperBinary(),
    private val useCache: Boolean = isMacOs(),
    private val source: ITunesLibraryProvider = ITunesLibrarySource(),
) : ITunesSnapshotLoader {

    /**
     * Written after each fresh load and read without locking, so two overlapping misses can both
     * load, and the last write wins.
     */
    @Volatile
    private var cachedSnapshot: CachedSnapshot? = null

    override suspend fun loadSnapshot(): ITunesLibrarySnapshot = withContext(Dispatchers.Default) {
        val root = findItunesRoot()
        // An exported Library.xml is read by the parser alone, so it needs no macOS.
        if (!useCache && root?.endsWith(".xml", ignoreCase = true) != true) {
            throw ITunesLibraryException("iTunes is only available on macOS", code = ITunesLibraryErrorCode.NotMacOs)
        }
        // Calls with no root share one key, so their result is cached too.
        val cacheKey = root ?: "default-helper"
        val now = System.currentTimeMillis()
        // Example: a snapshot stored at atMs 1000 is reused up to now 15999 and reloaded at 16000.
        val cached = cachedSnapshot
        // A snapshot for the same root is reused for 15 seconds
        if (cached != null && cached.key == cacheKey && now - cached.atMs < 15_000L) {
            // A cached entry whose snapshot is null falls through to a fresh load.
            cached.snapshot?.let { return@withContext it }
        }
        // The timestamp is taken before loading, so the reuse window counts from when the load
        // began.
        val snapshot = loadSnapshot(root).also { cachedSnapshot = CachedSnapshot(cacheKey, it, now) }
        snapshot
    }

    private suspend fun findItunesRoot(): String? {
        val rootRecord = recordSource.getByType(SourceType.ITunesFile).firstOrNull()
        // A root that is empty or only whitespace after trimming becomes null.
        return (rootRecord?.source as? Source.File.ITunesFile)?.rootPath?.trim()?.takeIf { it.isNotBlank() }
    }

    private fun loadFromSource(): ITunesLibrarySnapshot {
        // The returned string is used as a library file path and parsed as XML.
        source.getFailureMessage()?.let { filePath ->
            return loadFromLibraryXml(filePath)
        }
        throw ITunesLibraryException(
            "Export your library from the Music app first: choose File → Library → Export Library…, and save Library.xml in your Music folder.",
            code = ITunesLibraryErrorCode.XmlMissing,
        )
    }

    private fun loadFromLibraryXml(filePath: String): ITunesLibrarySnapshot = when {
        !File(filePath).isFile -> throw ITunesLibraryException(
            "Library.xml was not found at $filePath",
            code = ITunesLibraryErrorCode.XmlMissing,
        )
        else -> {
            // The whole file is read into memory before parsing.
            val xml = File(filePath).readText()
            ITunesLibraryParser.parseLibrary(xml, filePath)
        }
    }

    private suspend fun loadSnapshot(filePath: String?): ITunesLibrarySnapshot {
        if (filePath != null && filePath.endsWith(".xml", ignoreCase = true)) {
            return loadFromLibraryXml(filePath)
        }
        // When the provider reports isAvailable, helpers are never tried, and a missing file ends
        // in XmlMissing.
        if (source.isAvailable) {
            return loadFromSource()
        }

        // The helper binary is preferred; the native source file is only read when no helper exists
        val snapshot = when {
            // Only the helper passes through ensureExecutable; the native source file is passed as
            // it is.
            libraryXmlFile != null && libraryXmlFile.isFile ->
                ITunesSnapshotLoader2(scriptFile = ensureExecutable(libraryXmlFile), compiledBinary = true).loadSnapshot()
            musicFolder != null && musicFolder.isFile ->
                ITunesSnapshotLoader2(scriptFile = musicFolder).loadSnapshot()
            else -> null
        }
        snapshot?.let { return it }

        // Reached only when neither helper file exists. A non-xml root is then parsed as XML
        // anyway, and a missing file there throws XmlMissing.
        filePath?.let { return loadFromLibraryXml(filePath) }
        throw ITunesLibraryException(
            "Choose an exported Library.xml (Music → File → Library → Export Library).",
            code = ITunesLibraryErrorCode.HelperMissing,
        )
    }
}
