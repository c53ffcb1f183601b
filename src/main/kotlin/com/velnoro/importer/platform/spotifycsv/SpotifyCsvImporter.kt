/*
 * Imports a Spotify CSV export into the tag repository and reports its steps as a cold Flow of
 * SyncEvent values. importFlow reads the text, parses it into an import plan and saves tracks in
 * batches of 500 with their list tags attached. Only after every batch has saved does it remove
 * this source's tracks and lists that the file no longer contains, and then rewrite playlist
 * order. Parse errors, an empty track list or a failed save end the flow with a Failed event, and
 * other exceptions are logged and reported the same way.
 */
package com.velnoro.importer.platform.spotifycsv

import arrow.core.getOrElse
import com.velnoro.app.data.file.SyncFromStats
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TagRepository
import com.velnoro.app.domain.sync.SnapshotItem
import com.velnoro.p3.logging.Logger
import com.velnoro.p3.platform.sync.SyncEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlin.coroutines.cancellation.CancellationException

/**
 * When sourceOpener is given it takes precedence over pathMapper and must return the whole file as
 * one String.
 */
class SpotifyCsvImporter(
    private val repository: TagRepository,
    private val sourceOpener: ((String) -> String)? = null,
    private val pathMapper: (String) -> CharReader = ::openCsv,
) {

    /**
     * Nothing runs until the flow is collected, and each collection reads and imports the file
     * again.
     */
    fun importFlow(csv: Source.SpotifyCsv, path: String): Flow<SyncEvent> = flow {
        val title = "Importing ${csv.name}"
        try {
            emit(buildProgress(csv, title, "Reading file"))
            val lines = if (sourceOpener != null) {
                CsvParser.parseReader(CharArrayReader(sourceOpener.invoke(path)))
            } else {
                CsvParser.parseReader(pathMapper(path))
            }
            // A header error stops the import before anything is saved or removed.
            val export = when (val parsed = SpotifyCsvParser.parse(lines)) {
                is SpotifyCsvParseResult.Success -> parsed.plan
                is SpotifyCsvParseResult.HeaderError -> {
                    emit(SyncEvent.Failed.Generic(csv, title, parsed.error.message()))
                    return@flow
                }
            }
            emit(buildProgress(csv, title, "Reading rows"))
            // This guard matters because removeStaleEntries would treat every track of this source
            // as stale if the parsed track set were empty.
            if (export.tracks.isEmpty()) {
                emit(
                    SyncEvent.Failed.Generic(
                        csv, title,
                        "Couldn't read any tracks in this file. Nothing was removed.",
                    ),
                )
                return@flow
            }
            // If two lists share an idAtSource, associate keeps the tag of the later one.
            val tagsByListId = export.lists.associate { it.idAtSource to toTag(it, csv) }
            val listIdsByTrack = export.memberships
            var savedCount = 0
            // Tracks are saved in batches so progress can be reported along the way.
            for (chunk in export.tracks.chunked(500)) {
                val tracks = chunk.map { track ->
                    val tags = (listIdsByTrack[track.idAtSource] ?: emptyList()).mapNotNull { tagsByListId[it] }
                    toSourcedTrack(track, csv, tags)
                }
                val saveResult = repository.bulkSaveFromSource(csv, tracks, emptyList())
                // Returning here keeps the batches already saved but skips all removal. For
                // example, with 1200 tracks split 500, 500 and 200, a failure on the second batch
                // leaves the first 500 stored and deletes nothing.
                if (saveResult.isLeft()) {
                    emit(
                        SyncEvent.Failed.Generic(
                            csv, title,
                            "Couldn't save imported tracks. Nothing was removed.",
                        ),
                    )
                    return@flow
                }
                savedCount += chunk.size
                // The count grows by batch size, so 1200 tracks report 500, 1000 and then 1200 out
                // of 1200.
                emit(buildProgress(csv, title, "Saving tracks", savedCount, export.tracks.size))
            }
            emit(buildProgress(csv, title, "Updating library", savedCount, export.tracks.size))
            val summary = removeStaleEntries(csv, export)
            syncPlaylistPositions(csv, export, tagsByListId)
            emit(
                SyncEvent.Completed(
                    csv,
                    title,
                    summaryMessage(export.counters, summary),
                    SyncFromStats(
                        export.tracks.size,
                        export.lists.size,
                        export.lists.count { it.kind == SpotifyCsvListKind.Playlist },
                        0,
                        emptyMap(),
                    ),
                ),
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled collector is not reported as a failed
            // import.
            throw e
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            Logger.instance().errorWithThrowable("SpotifyCsvImportProcessor", e) {
                "Spotify CSV import failed: ${e.message}"
            }
            emit(
                SyncEvent.Failed.Generic(
                    csv, title,
                    "Couldn't import ${csv.name}: ${e.message}",
                ),
            )
        }
    }

    // Drops tracks and lists of this CSV source that the new file no longer contains.
    private suspend fun removeStaleEntries(csv: Source.SpotifyCsv, export: SpotifyCsvImportPlan): LibraryReplacement {
        val parsedTrackIds = export.tracks.map { it.idAtSource }.toSet()
        val parsedListIds = export.lists.map { it.idAtSource }.toSet()
        var deletedTracks = 0
        var detachedTracks = 0
        // If the repository call fails, the list falls back to empty and no track is removed.
        val tracks = repository.getAllTracksBySource(csv).getOrElse { emptyList() }
        for (track in tracks) {
            // Only sources owned by this same CSV source whose track id is missing from the new
            // file count as stale.
            val staleSources = track.sources.filter { trackSource ->
                val owner = trackSource.source as? Source.SpotifyCsv
                owner != null && owner.id == csv.id && trackSource.idAtSource !in parsedTrackIds
            }
            if (staleSources.isEmpty()) continue
            // Besides the stale entries, sources whose type does not retainsTrack are left out. If
            // nothing remains, the whole track is deleted; otherwise only the stale sources are
            // detached.
            val remainingSources = track.sources.filter { it !in staleSources && it.source.type.retainsTrack() }
            if (remainingSources.isEmpty()) {
                if (repository.deleteTrackById(track.trackId).isRight()) {
                    deletedTracks++
                }
            } else if (staleSources.count { repository.removeSourceFromTrack(track.trackId, it).isRight() } > 0) {
                detachedTracks++
            }
        }
        val tags = repository.getAllTagsForSource(csv).getOrElse { emptyList() }
        // Tags whose source id is absent from the parsed lists are permanently deleted, and only
        // successful deletions are counted.
        val removedLists = tags.filter { it.source.id !in parsedListIds }
            .count { repository.permanentlyDeleteTag(it.source.id, csv).isRight() }
        if (deletedTracks > 0 || detachedTracks > 0 || removedLists > 0) {
            Logger.instance().info("SpotifyCsvImportProcessor") {
                "Replaced ${csv.name}: deleted $deletedTracks track(s), detached $detachedTracks, removed $removedLists list(s)"
            }
        }
        return LibraryReplacement(deletedTracks, detachedTracks, removedLists)
    }

    private suspend fun syncPlaylistPositions(
        csv: Source.SpotifyCsv,
        export: SpotifyCsvImportPlan,
        tagsByListId: Map<String, Tag>,
    ) {
        // Only playlist-kind lists get their positions rewritten.
        for (list in export.lists.filter { it.kind == SpotifyCsvListKind.Playlist }) {
            val tag = tagsByListId[list.idAtSource] ?: continue
            val trackIds = export.tracksByList[list.idAtSource] ?: emptyList()
            val trackIdSet = trackIds.toSet()
            // Existing entries that have an empty idAtSource or are missing from the file are
            // kept. They are deduplicated by trackId, or by idAtSource when trackId is null.
            val keptItems = repository.getTagInstancesForTag(tag)
                .filter { it.idAtSource.isEmpty() || it.idAtSource !in trackIdSet }
                .distinctBy { it.trackId ?: it.idAtSource }
            // Tracks from the file come first, followed by existing entries the file does not list.
            val positions = trackIds.map { SnapshotItem(it, 0) } + keptItems
            // When both the file list and the kept entries are empty, the stored positions are
            // left untouched.
            if (positions.isNotEmpty()) {
                repository.replacePlaylistPositions(tag, csv, positions)
            }
        }
    }

    /**
     * Without counts, the event carries progress 0 and a null total.
     */
    private fun buildProgress(
        source: Source,
        title: String,
        phase: String,
        current: Int = 0,
        total: Int? = null,
    ): SyncEvent.InProgress =
        SyncEvent.InProgress(source = source, title = title, currentActivity = phase, progressCount = current, totalCount = total)

    private companion object
}
