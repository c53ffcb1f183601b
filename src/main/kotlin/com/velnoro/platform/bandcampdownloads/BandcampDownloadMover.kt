package com.velnoro.platform.bandcampdownloads

import com.velnoro.p3.domain.feedback.Feedback
import com.velnoro.p3.domain.feedback.FeedbackIcon
import com.velnoro.p3.domain.feedback.FeedbackIntent
import com.velnoro.p3.domain.feedback.FeedbackStore
import com.velnoro.app.domain.sync.BackgroundSyncService
import com.velnoro.p3.logging.Logger2
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Desktop [DownloadCounter]. Moves previously-downloaded tracks from one folder
 * to another, preserving any structure under the source root, and then
 * schedules a sync for the library folders on both sides of the move.
 */
class BandcampDownloadMover(
    private val purchaseImporter: BandcampPurchaseImporter,
    private val syncService: BackgroundSyncService,
    private val feedbackStore: FeedbackStore,
    private val logger: Logger2
) : DownloadCounter {

    /**
     * Counts only manifest entries whose file still exists under the root.
     */
    override suspend fun countTracks(path: String): Int = withContext(Dispatchers.IO) {
        val root = File(path)
        ManifestStore.load(root).count { File(root, it.path).isFile }
    }

    override suspend fun countTracks(from: String, to: String): Int {
        val fromDir = File(from)
        val toDir = File(to)
        // Canonical paths resolve ".." and symlinks, so two spellings of one folder move nothing
        // and show no feedback.
        if (fromDir.canonicalPath == toDir.canonicalPath) return 0

        feedbackStore.showFeedback(
            Feedback(
                id = "bandcamp_download:move",
                title = "Moving downloads",
                isProcessing = true,
                contentText = toDir.path,
                icon = FeedbackIcon.TangleBrand
            )
        )

        val moved = withContext(Dispatchers.IO) { moveEntries(fromDir, toDir) }

        // Re-sync the library folders of both the source and the target.
        val fromFolder = purchaseImporter.findFolderByPath(fromDir.path)
        val toFolder = purchaseImporter.findOrCreateFolder(toDir.path)
        // The target folder is created if needed, while the source is only looked up; distinct
        // keeps one sync when both resolve to the same folder.
        listOfNotNull(toFolder, fromFolder).distinct().forEach { syncService.sync(it, forced = false) }

        feedbackStore.showFeedback(
            Feedback(
                id = "bandcamp_download:move",
                title = "Downloads moved",
                contentText = "${moved.size} file${if (moved.size == 1) "" else "s"} moved to ${toDir.path}. Updating your library.",
                showDismissButton = true,
                intent = FeedbackIntent.Success,
                icon = FeedbackIcon.Check
            )
        )

        logger.info("PurchaseDownloadMover") { describeMoved(moved) }
        return moved.size
    }

    /**
     * On-disk half of a move: walk the source manifest's entries, move each audio
     * file to the same relative position under the target, move any cover art that
     * lives alongside in those directories, then update both manifests.
     * Returns the entries that actually moved.
     *
     * Skips entries whose source file is missing or whose target file already exists.
     */
    private fun moveEntries(
        fromDir: File,
        toDir: File
    ): List<BandcampDownloadManifest.Entry> {
        val entries = ManifestStore.load(fromDir)
        val moved = mutableListOf<BandcampDownloadManifest.Entry>()
        val dirsTouched = mutableSetOf<String>()

        // Pass 1 — move audio. A failed move throws before any manifest is written.
        entries.forEach { entry ->
            val src = File(fromDir, entry.path)
            val dst = File(toDir, entry.path)
            // Skipped entries stay in the source manifest, and an existing target file is never
            // overwritten.
            if (!src.isFile || dst.exists()) return@forEach

            dst.parentFile?.mkdirs()
            Files.move(src.toPath(), dst.toPath())
            moved += entry
            // For "Artist/Album/01.flac" this records "Artist/Album"; top-level files record
            // nothing, so cover art at the source root is not moved.
            entry.path.substringBeforeLast('/', missingDelimiterValue = "")
                .takeIf { it.isNotEmpty() }
                ?.let { dirsTouched += it }
        }

        // Pass 2 — move album art (cover.*) alongside each touched directory.
        dirsTouched.forEach { dirRel ->
            File(fromDir, dirRel).listFiles { f -> f.isCoverFile() }.orEmpty().forEach { cover ->
                val dst = File(File(toDir, dirRel), cover.name)
                // A cover already present at the target stays in the source, which keeps that
                // directory from being pruned.
                if (!dst.exists()) Files.move(cover.toPath(), dst.toPath())
            }
            // Pruning stops before fromDir, so the source root itself is never deleted.
            pruneEmptyDirs(File(fromDir, dirRel), stop = fromDir)
        }

        // Pass 3 — manifests: strip the moved entries from the source, then merge them into the target.
        val movedPaths = moved.mapTo(mutableSetOf()) { it.path }
        ManifestStore.write(fromDir, entries.filterNot { it.path in movedPaths })
        ManifestStore.merge(toDir, moved)

        return moved
    }

    /** Removes now-empty dirs from [start] up to (not including) [stop]. */
    private fun pruneEmptyDirs(start: File, stop: File) {
        var dir: File? = start
        while (dir != null && dir.canonicalPath != stop.canonicalPath) {
            // Stops on a non-empty dir, and also when listFiles returns null for a missing or
            // unreadable path.
            if (dir.listFiles()?.isEmpty() != true) break
            dir.delete()
            dir = dir.parentFile
        }
    }

    private fun describeMoved(moved: List<*>): String = "Moved ${moved.size} download(s)"
}

/**
 * Matches any extension, e.g. cover.jpg or cover.png.
 */
private fun File.isCoverFile(): Boolean = isFile && name.startsWith("cover.")
