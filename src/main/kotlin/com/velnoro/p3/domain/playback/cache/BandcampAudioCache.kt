/*
 * Keeps downloaded audio files in one directory under a byte limit, with an index file that maps
 * each key to its file name. Every read or change runs through runLocked, which holds one mutex,
 * moves to the IO dispatcher and loads the index on first use, so entries, protectedNames and the
 * size flow are only touched under that lock. loadWith first looks for a cached path, then
 * serialises work on the same key with a per-key mutex. It downloads into a uniquely named part
 * file outside the main lock and moves that file into place under it. The LinkedHashMap order
 * tracks recency, so evictOverflow trims from the front, and each change ends with writeIndex,
 * which rewrites the index and publishes the total size.
 */
package com.velnoro.p3.domain.playback.cache

import com.velnoro.p3.logging.Logger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.io.buffered
import kotlinx.io.readString
import kotlinx.io.writeString
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlin.random.Random

/**
 * A size-limited disk cache for downloaded Bandcamp audio. Entries are kept in a
 * tab-separated index file and the least recently used ones are evicted first.
 */
class BandcampAudioCache(
    cacheDirectory: String,
    maxSizeBytes: Long,
    private val store: AudioDownloader,
    private val logger: Logger,
    initiallyEnabled: Boolean,
) : PlaybackEngine {
    /**
     * fileName is relative to directory, and sizeBytes is read from file metadata whenever an
     * entry is stored or loaded.
     */
    private class Entry(val fileName: String, val sizeBytes: Long)

    private val directory = Path(cacheDirectory)
    private val indexFile = Path(cacheDirectory, INDEX_FILE)
    private val mutex = Mutex()
    /**
     * Insertion order doubles as recency order: the front holds the least recently used key, and a
     * hit or a new store re-inserts its key at the end.
     */
    private val entries = LinkedHashMap<String, Entry>()
    /**
     * One mutex per key, created on demand, so parallel loadWith calls for the same key download
     * once while different keys proceed independently.
     */
    private val keyMutexes = HashMap<String, Mutex>()
    /**
     * Part files of downloads in progress; clear and loadIndex skip these names so a running
     * download keeps its temporary file.
     */
    private val protectedNames = hashSetOf<String>()
    /**
     * Set before the load is attempted, so a failed load is not retried on later calls.
     */
    private var indexLoaded = false

    private val sizeState = MutableStateFlow(0L)
    override val totalSizeBytes: StateFlow<Long> = sizeState.asStateFlow()

    private val downloadCountState = MutableStateFlow(0)
    override val activeDownloadCount: StateFlow<Int> = downloadCountState.asStateFlow()
    override val bufferState: StateFlow<Int> get() = activeDownloadCount

    override val isActive: Boolean = true

    private val isEnabledState = MutableStateFlow(initiallyEnabled)
    override val isEnabled: StateFlow<Boolean> = isEnabledState.asStateFlow()

    private val maxSizeBytesState = MutableStateFlow(maxSizeBytes)
    override val maxSizeBytes: StateFlow<Long> = maxSizeBytesState.asStateFlow()

    /**
     * Returns null when disabled, when the key is absent or when its file has vanished; a hit also
     * marks the key most recently used.
     */
    override suspend fun load(key: String): String? = runLocked { takeCachedPath(key) }

    /**
     * The block runs only on a miss and must return the URL to download; a disabled cache returns
     * null without calling it.
     */
    override suspend fun loadWith(key: String, block: suspend () -> String): String? {
        if (!isEnabledState.value) return null
        load(key)?.let { return it }
        // The HashMap is read under the main lock, but the wait on the key mutex happens after
        // that lock is released, so other keys are not blocked.
        val keyMutex = runLocked { getKeyMutex(key) }
        keyMutex.withLock {
            // Another caller may have finished this download while this caller waited.
            load(key)?.let { return it }
            return downloadAndStore(key, block)
        }
    }

    override suspend fun invalidate(key: String) {
        runLocked { evictEntry(key) }
    }

    override suspend fun clear() {
        runLocked {
            entries.clear()
            // Protected part files survive, while the index file is deleted here and recreated
            // empty by writeIndex.
            val staleFiles = listFiles().filterNot { it.name in protectedNames }
            staleFiles.forEach { deleteFile(it) }
            writeIndex()
            logger.info(TAG, ::clearedMessage)
        }
    }

    // Loads the index without touching any entry.
    override suspend fun prepare() {
        runLocked { }
    }

    override suspend fun setEnabled(enabled: Boolean) {
        isEnabledState.value = enabled
        // Disabling also deletes the cached files, so re-enabling starts from an empty cache.
        if (!enabled) clear()
    }

    override suspend fun setMaxSizeBytes(maxSizeBytes: Long) {
        // Lowering the limit evicts at once; raising it only updates the flow and the index.
        maxSizeBytesState.value = maxSizeBytes
        runLocked {
            evictOverflow()
            writeIndex()
        }
    }

    private suspend fun downloadAndStore(key: String, block: suspend () -> String): String? {
        // For example, the key "a b" gives "a_b-" followed by the key's hash in hex and ".mp3".
        val baseName = key.safeFileName()
        // The random suffix gives every attempt its own part file, so parallel or leftover
        // attempts never share a name.
        val temporaryName = "$baseName.${Random.nextLong().toULong().toString(16)}.$PART_FILE_EXTENSION"
        val temporaryPath = Path(directory, temporaryName)
        runLocked { protectedNames.add(temporaryName) }
        // Decremented in finally, so the count drops again after a failure or cancellation.
        downloadCountState.update { it + 1 }
        try {
            val downloadUrl = block()
            // The download runs outside the main lock, so lookups for other keys continue
            // meanwhile.
            withContext(Dispatchers.IO) { store.download(downloadUrl, temporaryPath.toString()) }
            return runLocked {
                // A missing part file counts as size 0 and is discarded.
                val downloadedSizeBytes = SystemFileSystem.metadataOrNull(temporaryPath)?.size ?: 0L
                when {
                    downloadedSizeBytes <= 0L -> {
                        logger.warn(TAG) { emptyDownloadMessage(key) }
                        null
                    }
                    // If the cache was disabled during the download, the result is dropped and
                    // finally deletes the part file.
                    !isEnabledState.value -> null
                    downloadedSizeBytes > maxSizeBytesState.value -> {
                        logger.warn(TAG) { oversizeMessage(key, downloadedSizeBytes) }
                        null
                    }
                    else -> {
                        val destination = Path(directory, baseName)
                        // Any old entry and file for this key go first, so re-inserting places the
                        // key at the most recent end.
                        entries.remove(key)
                        deleteFile(destination)
                        SystemFileSystem.atomicMove(temporaryPath, destination)
                        entries[key] = Entry(baseName, downloadedSizeBytes)
                        // The new entry is last and evictOverflow keeps at least one entry, so it
                        // never evicts the file just stored.
                        evictOverflow()
                        writeIndex()
                        destination.toString()
                    }
                }
            }
        } catch (cancellation: CancellationException) {
            // Rethrown so cancellation reaches the caller instead of being logged as a failure and
            // turned into null.
            throw cancellation
        } catch (exception: Exception) {
            logger.errorWithThrowable(TAG, exception) { downloadFailedMessage(key) }
            return null
        } finally {
            downloadCountState.update { it - 1 }
            // NonCancellable lets this cleanup still take the lock after cancellation; after a
            // successful move the part path no longer exists, and the delete does not require it
            // to.
            withContext(NonCancellable) {
                runLocked {
                    protectedNames.remove(temporaryName)
                    deleteFile(temporaryPath)
                }
            }
        }
    }

    /**
     * The block does not suspend and runs on IO after loadIndex, so every operation sees the
     * loaded index.
     */
    private suspend fun <T> runLocked(block: () -> T): T = mutex.withLock {
        withContext(Dispatchers.IO) {
            loadIndex()
            block()
        }
    }

    private fun getKeyMutex(key: String): Mutex = keyMutexes.getOrPut(key) { Mutex() }

    private fun takeCachedPath(key: String): String? {
        if (!isEnabledState.value) return null
        val entry = entries.remove(key) ?: return null
        val path = Path(directory, entry.fileName)
        // A vanished file leaves its key removed, and the index is rewritten to match.
        if (SystemFileSystem.metadataOrNull(path)?.isRegularFile != true) {
            writeIndex()
            return null
        }
        // Move to the end so the most recently used item is evicted last.
        entries[key] = entry
        writeIndex()
        return path.toString()
    }

    private fun evictEntry(key: String) {
        val entry = entries.remove(key) ?: return
        deleteFile(Path(directory, entry.fileName))
        writeIndex()
    }

    private fun evictOverflow() {
        // Example: with a limit of 100 and sizes 40, 50, 30 in order, the total of 120 drops to 80
        // after removing the first entry. The last remaining entry stays even if it alone exceeds
        // the limit.
        var total = entries.values.sumOf { it.sizeBytes }
        val iterator = entries.iterator()
        while (total > maxSizeBytesState.value && entries.size > 1 && iterator.hasNext()) {
            val (_, entry) = iterator.next()
            iterator.remove()
            deleteFile(Path(directory, entry.fileName))
            total -= entry.sizeBytes
        }
    }

    private fun loadIndex() {
        if (indexLoaded) return
        indexLoaded = true
        try {
            SystemFileSystem.createDirectories(directory, false)
            // Sizes come from disk, not from the index; entries whose file is missing or is not a
            // regular file are dropped.
            readIndex().forEach { (key, fileName) ->
                val size = SystemFileSystem.metadataOrNull(Path(directory, fileName))
                    ?.takeIf { it.isRegularFile }
                    ?.size
                if (size != null) entries[key] = Entry(fileName, size)
            }
            val referencedNames = entries.values.mapTo(hashSetOf()) { it.fileName }
            // Files that no entry references are deleted, except the index itself and protected
            // part files.
            val orphanedFiles = listFiles().filter {
                it.name != INDEX_FILE && it.name !in referencedNames && it.name !in protectedNames
            }
            orphanedFiles.forEach { deleteFile(it) }
            // The limit may be smaller than when the index was last written.
            evictOverflow()
            writeIndex()
        } catch (throwable: Exception) {
            logger.errorWithThrowable(TAG, throwable, ::indexLoadFailedMessage)
            // Whatever entries were read before the failure stay in the cache, and their total is
            // published.
            sizeState.value = entries.values.sumOf { it.sizeBytes }
        }
    }

    // Index lines are "fileName<TAB>key"; the result pairs are (key, fileName).
    private fun readIndex(): List<Pair<String, String>> {
        if (SystemFileSystem.metadataOrNull(indexFile)?.isRegularFile != true) return emptyList()
        return SystemFileSystem.source(indexFile).buffered().use { it.readString() }
            .lineSequence()
            .mapNotNull { line ->
                val separatorIndex = line.indexOf('\t')
                // An index of 0 or less skips lines with no tab or an empty file name; the key is
                // everything after the first tab, so "x.mp3\tk" yields ("k", "x.mp3").
                if (separatorIndex <= 0) return@mapNotNull null
                line.substring(0, separatorIndex) to line.substring(separatorIndex + 1)
            }
            .filter { (fileName, key) -> fileName.isNotBlank() && key.isNotBlank() }
            .map { (fileName, key) -> key to fileName }
            .toList()
    }

    /**
     * The size flow is updated first, so it is current even if writing fails. Content goes to a
     * part file and is then atomically moved over the index.
     */
    private fun writeIndex() {
        sizeState.value = entries.values.sumOf { it.sizeBytes }
        val indexContent = entries.entries.joinToString("\n") { (key, entry) -> "${entry.fileName}\t$key" }
        val temporaryPath = Path(directory, "$INDEX_FILE.$PART_FILE_EXTENSION")
        try {
            SystemFileSystem.sink(temporaryPath).buffered().use { it.writeString(indexContent) }
            SystemFileSystem.atomicMove(temporaryPath, indexFile)
        } catch (throwable: Exception) {
            logger.errorWithThrowable(TAG, throwable, ::indexWriteFailedMessage)
            deleteFile(temporaryPath)
        }
    }

    private fun listFiles(): Collection<Path> {
        return try {
            // A listing failure yields an empty list, so callers simply delete nothing.
            SystemFileSystem.list(directory)
        } catch (throwable: Exception) {
            logger.errorWithThrowable(TAG, throwable, ::listFailedMessage)
            emptyList()
        }
    }

    private fun deleteFile(path: Path) {
        try {
            // With mustExist false an absent file is not an error; other failures are logged
            // rather than thrown, so one failed delete does not stop eviction or cleanup.
            SystemFileSystem.delete(path, false)
        } catch (throwable: Exception) {
            logger.errorWithThrowable(TAG, throwable) { deleteFailedMessage(path) }
        }
    }

    companion object {
        private const val TAG = "BandcampAudioCache"
        private const val INDEX_FILE = "index.tsv"
        private const val PART_FILE_EXTENSION = "part"

        /**
         * Any character other than a letter, digit, hyphen or underscore becomes an underscore,
         * and take(80) caps the result.
         */
        fun String.safeFileName(): String {
            val sanitized = map { character ->
                if (character.isLetterOrDigit() || character == '-' || character == '_') character else '_'
            }
                .joinToString(separator = "")
                .take(80)
            // The hash of the full key separates keys that sanitise alike, such as "a b" and
            // "a_b", unless their hash codes match.
            return "$sanitized-${hashCode().toUInt().toString(radix = 16)}.mp3"
        }
    }
}

private fun clearedMessage(): String = "Cleared Bandcamp audio cache"

private fun emptyDownloadMessage(key: String): String = "Discarding empty Bandcamp download for $key"

private fun oversizeMessage(key: String, sizeBytes: Long): String =
    "Bandcamp download for $key ($sizeBytes bytes) exceeds the cache size"

private fun downloadFailedMessage(key: String): String = "Bandcamp audio download failed for $key"

private fun indexLoadFailedMessage(): String = "Could not load Bandcamp audio cache index"

private fun indexWriteFailedMessage(): String = "Could not write Bandcamp audio cache index"

private fun listFailedMessage(): String = "Could not list the Bandcamp audio cache directory"

/**
 * Only the file name is logged, not the full cache path.
 */
private fun deleteFailedMessage(path: Path): String = "Could not delete cached file ${path.name}"
