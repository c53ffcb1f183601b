package com.velnoro.p3.domain.artwork

import com.velnoro.app.data.file.readBytesIfSmall
import com.velnoro.p3.data.room.daos.ImageDao
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.logging.HexEncoder.toHex
import com.velnoro.p3.platform.artwork.upload.ArtworkData
import com.velnoro.p3.platform.artwork.ArtworkUploader
import kotlinx.coroutines.flow.Flow
import kotlin.time.Clock
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Uploads local cover art that has no mirror yet, in bounded passes, and
 * records the mirror URL of each uploaded file. Progress is reported to the
 * caller page by page.
 */
class ArtworkBackup(
    private val imageDao: ImageDao,
    private val artworkStore: ArtworkUploader,
    private val preferences: PreferencesRepository,
    private val pathResolver: UrlResolver,
    private val logger: Logger2,
    private val batchSize: Int = 25,
    private val passLimit: Int = 4,
    private val clock: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) {
    data class Outcome(
        /** At least one file got a mirror this pass. */
        val changed: Boolean,
        /** The pass hit its limit with uploads remaining. */
        val workLeft: Boolean,
    )

    /** Whether cover backup is turned on in the preferences. */
    val isBackupEnabled: Boolean get() = preferences.isArtworkBackupEnabled()

    /** Emits whether any file-backed artwork is stored. */
    fun observeHasArtwork(): Flow<Boolean> = imageDao.observeHasFileArtwork()

    // Last path of the previous page; the next page starts after it. Empty
    // at the start of a pass.
    private var cursorPath = ""

    // Until this time, a queue that has not grown since the last completed
    // pass is left alone.
    private var quietUntil = 0L

    // No pass runs before this time; set after a failed upload.
    private var cooldownUntil = 0L

    // Queue size counted when the last pass completed.
    private var pendingCount = 0L

    // Progress of the current pass; null when idle.
    private var status: ArtworkBackupProgress? = null

    /**
     * Run until a page comes up short, nothing can progress, or the pass
     * limit is reached. [onStateChanged] receives the progress after each
     * page, and null once it is cleared.
     */
    suspend fun backUpCovers(onStateChanged: suspend (ArtworkBackupProgress?) -> Unit): Outcome {
        // Turning backup off still clears any progress shown.
        if (!isBackupEnabled) return finishPass(onStateChanged, changed = false)

        val startedAt = clock()
        // Returns without touching the cursor or progress, so a later call resumes the same page.
        if (startedAt < cooldownUntil) return Outcome(changed = false, workLeft = false)

        // Files that share the bytes of an already mirrored file take its
        // mirror without an upload.
        var changed = imageDao.adoptMirrorsForSharedFiles() > 0

        val total = imageDao.countFileArtworkWithoutMirror()
        if (total == 0L) return finishPass(onStateChanged, changed)

        // Right after a completed pass, skip while the queue has not grown.
        if (cursorPath.isEmpty() && startedAt < quietUntil && total <= pendingCount) {
            // No progress is reported for a skipped pass.
            return Outcome(changed = changed, workLeft = false)
        }
        // Progress kept from a call that hit the pass limit carries on here, like the cursor,
        // instead of restarting at zero.
        var progress = status ?: ArtworkBackupProgress(done = 0L, total = total)
        status = progress
        onStateChanged(progress)

        // At most passLimit × batchSize paths per call; with the defaults 4 × 25 = 100.
        repeat(passLimit) {
            val paths = imageDao.fileArtworkWithoutMirror(cursorPath, batchSize)
            // An empty page after a full one also ends the pass.
            if (paths.isEmpty()) return backUpPass(onStateChanged, changed)

            val uploaded = backUpBatch(paths)

            // The store failed: keep the cursor and wait out the cooldown
            // before the same covers are tried again.
            if (uploaded == null) {
                // The cooldown is measured from the failure, not from the start of the pass.
                cooldownUntil = clock() + idleDelay.inWholeMilliseconds
                return Outcome(changed = changed, workLeft = false)
            }
            if (uploaded > 0) changed = true

            cursorPath = paths.last()
            val done = progress.done + paths.size
            // Total grows to match done when the queue grew after it was counted: with total 30
            // and two full pages of 25, done is 50 and total becomes 50.
            progress = progress.copy(done = done, total = maxOf(progress.total, done))
            status = progress
            onStateChanged(progress)

            // Under a full page there are none left.
            if (paths.size < batchSize) return backUpPass(onStateChanged, changed)
        }
        // Pass limit reached with work still queued.
        return Outcome(changed = changed, workLeft = true)
    }

    private suspend fun backUpPass(
        onStateChanged: suspend (ArtworkBackupProgress?) -> Unit,
        changed: Boolean,
    ): Outcome {
        cursorPath = ""
        // The count is taken after the pass, so covers that could not be read still count and
        // alone do not start a new pass within the six hours.
        quietUntil = clock() + startupDelay.inWholeMilliseconds
        pendingCount = imageDao.countFileArtworkWithoutMirror()
        return finishPass(onStateChanged, changed)
    }

    /**
     * End of the pass: clear the progress and report that once, then return
     * an outcome with no work left.
     */
    private suspend fun finishPass(
        onStateChanged: suspend (ArtworkBackupProgress?) -> Unit,
        changed: Boolean,
    ): Outcome {
        if (status != null) {
            status = null
            onStateChanged(null)
        }
        return Outcome(changed = changed, workLeft = false)
    }

    /**
     * Upload the batch's distinct covers, then park each path whose hash the
     * store now holds. Byte-identical files share one upload and both earn a
     * mirror URL.
     *
     * Returns how many files were parked, or null when the store failed, so
     * the caller stops the whole pass.
     */
    private suspend fun backUpBatch(paths: List<String>): Int? {
        // A cover that cannot be read or recognized is skipped and stays queued.
        val entries = paths.mapNotNull { path -> loadArtwork(path)?.let { path to it } }
        // Nothing readable: zero parked, yet the caller still moves the cursor past these paths,
        // so they wait for the next pass.
        if (entries.isEmpty()) return 0

        // One upload per distinct sha256; the returned URLs are keyed by it, so duplicates look
        // theirs up below.
        val artworkData = entries.map { (_, data) -> data }.distinctBy { it.sha256 }
        val result = artworkStore.backupArtwork(artworkData)
        result.exceptionOrNull()?.let { e ->
            // The batch fails as a whole, so this is logged once, not per cover.
            logger.warn("ArtworkBackup") { pausedMessage(e) }
            return null
        }
        val urls = result.getOrThrow()

        var parked = 0
        for ((path, data) in entries) {
            // A cover the store returned no URL for stays queued.
            val url = urls[data.sha256] ?: continue
            // Counted only when a row was actually updated.
            if (imageDao.setMirrorForPath(path, url, pathResolver.resolveUrl(url)) > 0) {
                parked++
            }
        }
        if (parked < entries.size) logger.info("ArtworkBackup") { progressMessage(parked, entries) }
        return parked
    }

    private fun loadArtwork(path: String): ArtworkData? {
        // Bounded read (2 MiB): a replaced or corrupt cover could be a full-size photo.
        val bytes = readBytesIfSmall(path, 2L * 1024 * 1024) ?: return null
        val mimeType = detectMimeType(bytes) ?: return null
        // Hash the bytes that were read, so the blob and its hash agree.
        return ArtworkData(toHex(bytes), mimeType, bytes)
    }

    private fun pausedMessage(e: Throwable) = "Artwork backup paused: ${e.message}"

    private fun progressMessage(parked: Int, entries: List<Pair<String, ArtworkData>>) =
        "Backed up $parked of ${entries.size} covers; the rest wait for the next pass"

    companion object {
        private val startupDelay = 6.toDuration(DurationUnit.HOURS)
        private val idleDelay = 15.toDuration(DurationUnit.MINUTES)

        /** Detects the image type from its leading bytes. */
        fun detectMimeType(bytes: ByteArray): String? = when {
            bytes.byteAt(0) == 0xFF && bytes.byteAt(1) == 0xD8 && bytes.byteAt(2) == 0xFF -> "image/jpeg"
            // 0x89 followed by the ASCII letters PNG.
            bytes.byteAt(0) == 0x89 && bytes.matchesAt(1, "PNG") -> "image/png"
            bytes.matchesAt(0, "GIF8") -> "image/gif"
            // RIFF....WEBP — the form marker sits after the size field.
            bytes.matchesAt(0, "RIFF") && bytes.matchesAt(8, "WEBP") -> "image/webp"
            else -> null
        }

        /**
         * Masking gives 0..255, so bytes compare with the hex literals below; past the end it is
         * null, so a short array never matches.
         */
        private fun ByteArray.byteAt(i: Int): Int? = getOrNull(i)?.toInt()?.and(0xFF)

        /**
         * Compares each char code to one byte, which holds only for ASCII markers.
         */
        private fun ByteArray.matchesAt(offset: Int, text: String): Boolean =
            text.indices.all { byteAt(offset + it) == text[it].code }
    }
}
