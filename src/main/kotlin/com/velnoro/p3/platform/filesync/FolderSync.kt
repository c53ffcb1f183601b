/*
 * Reads a music folder into the track library. It first checks that the folder can be opened, then
 * lists the audio files grouped by folder and reads each file's tags into a track. Tracks are
 * saved one folder at a time with progress events, and afterwards this source's records for files
 * no longer found are removed. A position counter runs across all folders, and one pending list is
 * filled here and emptied by saveBatch after every folder.
 */
package com.velnoro.p3.platform.filesync

import com.velnoro.app.data.file.FolderAvailability
import com.velnoro.app.data.file.FileArtworkCache
import com.velnoro.app.data.file.checkFolderAvailability
import com.velnoro.app.data.file.fileExists
import com.velnoro.app.data.file.listFilePaths
import com.velnoro.app.data.file.parentOf
import com.velnoro.app.data.file.readAudioMetadata
import com.velnoro.djlibrary.domain.core.AlbumInfo
import com.velnoro.djlibrary.domain.core.AlbumSource
import com.velnoro.djlibrary.domain.core.Artist
import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.djlibrary.domain.core.Genre
import com.velnoro.djlibrary.domain.core.ImageItem
import com.velnoro.djlibrary.domain.core.Metadata
import com.velnoro.djlibrary.domain.core.PendingSourceVisibilityUpdate
import com.velnoro.djlibrary.domain.core.PlaylistPosition
import com.velnoro.djlibrary.domain.core.PositionEntry
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceInstanceVisibility
import com.velnoro.djlibrary.domain.core.SourcedTrack
import com.velnoro.djlibrary.domain.core.SyncVisibilityReason
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TrackInfo
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.djlibrary.domain.core.TrackSource
import com.velnoro.djlibrary.domain.core.TrackVisibilityRules
import com.velnoro.djlibrary.domain.core.TagSource
import com.velnoro.djlibrary.domain.core.TagType
import com.velnoro.p3.platform.sync.SyncEvent
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow

/**
 * The repository stores tracks and tags, and sourceLookup is asked for links only for tracks whose
 * ids were passed in as samples.
 */
class FolderSync(
    private val repository: TrackRepository,
    private val sourceLookup: TrackSourceLoader,
) {
    /**
     * Reads the folder into the library folder by folder and emits progress while saving.
     */
    fun observeSync(
        source: Source.File,
        restrictToSampleIds: Set<String>?,
    ): Flow<SyncEvent> = flow {
        // An unreadable folder emits a single Failed event and ends the flow before anything is
        // read or removed.
        availabilityError(source)?.let { failure ->
            emit(failure)
            return@flow
        }

        val folderTag = repository.getOrCreateFolderTag(source)
        // The same map, in the same iteration order, is used both for choosing folders and for
        // numbering positions, so the offsets computed in foldersNeedingSave match the positions
        // assigned below.
        val audioPathsByFolder = listAudioPathsByFolder(source.rootPath)
        val total = audioPathsByFolder.values.sumOf { it.size }
        val sampleIds = restrictToSampleIds.orEmpty()
        // With no sample restriction, or when foldersNeedingSave returns null, every folder is
        // saved.
        val foldersToSave = restrictToSampleIds
            ?.let { foldersNeedingSave(source, folderTag, audioPathsByFolder, it) }
            ?: audioPathsByFolder.keys

        // Shared with saveBatch, which saves the list's contents and clears it, so each batch
        // holds only one folder's tracks.
        val pending = mutableListOf<SourcedTrack>()
        // One timestamp is taken for the whole run and stamped on every position entry.
        val now = Clock.System.now()
        // Positions are global across folders, so a skipped folder still advances the counter by
        // its file count. With folders of 2 and 3 files, the second folder's tracks get positions
        // 2, 3 and 4.
        var position = 0
        for ((folder, paths) in audioPathsByFolder) {
            if (folder !in foldersToSave) {
                position += paths.size
                continue
            }
            val folderCover = findFolderCover(folder)
            for (path in paths) {
                val meta = readFileMetadata(path, lastModifiedOf(path))
                pending += buildTrackFromMetadata(meta, source, position, now, folderTag, folderCover)
                position++
            }
            // The progress count passed here is the running position, which includes files in
            // skipped folders.
            saveBatch(this, source, pending, listOf(folderTag), folder.substringAfterLast('/'), position, total, sampleIds)
        }

        // A listed path whose existence check fails or throws is treated as missing, so its record
        // is removed as stale.
        val removed = removeStaleTracks(
            source,
            audioPathsByFolder.values.flatten().filterTo(LinkedHashSet()) { isExistingFile(it) },
        )
        emit(SyncEvent.Completed(source, "Folder synced", "$total files read, $removed removed"))
    }

    private fun availabilityError(source: Source.File): SyncEvent.Failed? {
        // Without a name, the last path segment is shown, and trailing separators are trimmed
        // first, so "/Music/Sets/" shows as "Sets".
        val displayName = source.name.ifBlank { source.rootPath.trimEnd('/', '\\').substringAfterLast('/') }
        return when (checkFolderAvailability(source.rootPath)) {
            FolderAvailability.Readable -> null
            FolderAvailability.Unavailable -> SyncEvent.Failed.Generic(
                source,
                "Folder not available",
                "Tangle can't open \u201c$displayName\u201d. If it's on an external drive, connect it and sync again. Your tracks are unchanged.",
                "folder_unavailable",
            )
            FolderAvailability.NeedsAccess -> SyncEvent.Failed.Generic(
                source,
                "Choose this folder again",
                "macOS needs you to choose \u201c$displayName\u201d once more before Tangle can read it. Import the folder again and pick it. Your tracks are unchanged.",
                "folder_access_needed",
            )
        }
    }

    /**
     * Returns the folders that must be saved again: those touched by one of [sampleIds] and those
     * whose tracks no longer sit at their stored positions in [tag]. Returns null when [tag]
     * belongs to another source.
     */
    private suspend fun foldersNeedingSave(
        source: Source.File,
        tag: Tag,
        trackIdsByFolder: Map<String, List<String>>,
        sampleIds: Set<String>,
    ): Set<String>? {
        // The saved positions below are only comparable when the tag was stored for this exact
        // source id and type.
        val tagSource = tag.source.source
        if (tagSource.id != source.id || tagSource.type != source.type) return null

        val savedPositions = LinkedHashMap<String, Int>()
        // Only the first stored position for each id is kept, and entries with an empty id are
        // ignored.
        for (item in repository.getPlaylistPositionsForTag(tag)) {
            if (item.idAtSource.isNotEmpty() && !savedPositions.containsKey(item.idAtSource)) {
                savedPositions[item.idAtSource] = item.position
            }
        }

        val samplePaths = sampleIds.map { normalizePath(it) }
        // Offset follows the global numbering of observeSync, so it relies on filter visiting the
        // folders in map order.
        var offset = 0
        return trackIdsByFolder.filter { (folder, trackIds) ->
            val start = offset
            offset += trackIds.size
            val folderPath = normalizePath(folder)
            // A sample touches a folder when it is that folder, when the folder lies beneath it,
            // or when it is a file directly inside the folder. Any track whose stored position
            // differs from start plus its index, or that has no stored position, also forces a
            // save.
            samplePaths.any { folderPath == it || folderPath.startsWith("$it/") || folderPath == parentOf(it) } ||
                trackIds.withIndex().any { (index, id) -> savedPositions[id] != start + index }
        }.keys
    }

    // The folder's import anchor tag; bulkSaveFromSource stores it with the first batch.
    private fun TrackRepository.getOrCreateFolderTag(source: Source.File): Tag =
        Tag(TagSource.Active(source, "file-import:${source.id}"), source.name, TagType.Incognito, null)

    /**
     * Backslashes become slashes and trailing slashes are dropped, so "C:\Music\" and "C:/Music"
     * compare equal.
     */
    private fun normalizePath(path: String): String = path.replace('\\', '/').trimEnd('/')

    private suspend fun saveBatch(
        collector: FlowCollector<SyncEvent>,
        source: Source.File,
        pending: MutableList<SourcedTrack>,
        tags: List<Tag>,
        folderName: String,
        processed: Int,
        total: Int,
        sampleIds: Set<String>,
    ) {
        // An empty batch emits no progress event and saves nothing.
        if (pending.isEmpty()) return

        val tracks = attachSources(source, pending, sampleIds)
        collector.emit(
            SyncEvent.InProgress(
                source,
                "Processing folder",
                currentActivity = "Saving folder: $folderName",
                progressCount = processed,
                totalCount = total,
            ),
        )
        // The save runs inside withoutCollectionSyncCapture, and the tag list is passed with every
        // batch.
        repository.withoutCollectionSyncCapture {
            repository.bulkSaveFromSource(source, tracks, tags)
        }
        // Clearing must follow the save, since observeSync keeps appending to this same list for
        // the next folder.
        pending.clear()
        // Checked after each folder, so a cancelled collector stops between batches rather than in
        // the middle of a save.
        coroutineContext.ensureActive()
    }

    private suspend fun attachSources(
        source: Source.File,
        tracks: List<SourcedTrack>,
        sampleIds: Set<String>,
    ): List<SourcedTrack> {
        val sampledIds = tracks.map { it.rootSource.idAtSource }.filter { it in sampleIds }
        // The lookup is only called when at least one track in this batch is a sample.
        if (sampledIds.isEmpty()) return tracks.toList()

        val result = runCatching { sourceLookup.loadTrackSources(source, sampledIds) }
        // Cancellation is rethrown so runCatching does not swallow it. Any other failure falls
        // through to an empty map, and the batch is saved without links.
        result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
        val sourceEdges = result.getOrDefault(emptyMap())
        if (sourceEdges.isEmpty()) return tracks.toList()

        return tracks.map { track ->
            sourceEdges[track.rootSource.idAtSource.replace('\\', '/')]
                ?.let { track.copy(linkTo = it) }
                ?: track
        }
    }

    /**
     * Removes this source's records whose path is not in [foundPaths]. A track that has no other
     * source and no remaining record of this source is deleted as a whole.
     *
     * Returns the number of source records removed.
     */
    suspend fun removeStaleTracks(source: Source.File, foundPaths: Set<String>): Int {
        // Each pair holds a path at this source and the id of its track; every track with at least
        // one unfound path is loaded.
        val staleTrackIds = repository.getTrackIdsAtSource(source)
            .filter { it.first !in foundPaths }
            .mapTo(LinkedHashSet()) { it.second }

        if (staleTrackIds.isEmpty()) return 0

        var removed = 0
        for (track in repository.getTracksByIds(staleTrackIds).values) {
            coroutineContext.ensureActive()

            val sourceRecords = track.sources.filter { it.source == source }
            // A track can hold several records of this source, and only the ones whose path was
            // not found count as missing.
            val missingRecords = sourceRecords.filter { it.idAtSource !in foundPaths }

            if (missingRecords.isEmpty()) continue

            val otherSources = track.sources.count { it.source != source }
            val keptRecords = sourceRecords.size - missingRecords.size
            // Say a track has two records here, one of them missing, and no other source: one
            // record is removed and the track is kept. If both are missing, the whole track is
            // deleted, and both still count towards the total.
            if (otherSources == 0 && keptRecords == 0) {
                repository.deleteTrackById(track.trackId)
            } else {
                for (record in missingRecords) {
                    repository.removeSourceFromTrack(track.trackId, record)
                }
            }
            removed += missingRecords.size
        }
        return removed
    }

    // A non-zero visibility value read for a file hides it as out of scope; none or zero queues
    // nothing.
    private fun pendingVisibilityUpdate(
        source: Source.File,
        path: String,
        visibilityValue: Int?,
    ): PendingSourceVisibilityUpdate? =
        visibilityValue?.takeIf { it != 0 }?.let {
            PendingSourceVisibilityUpdate(
                source.type,
                source.id,
                path,
                SourceInstanceVisibility(true, SyncVisibilityReason.OutOfScopeFile),
            )
        }

    /**
     * Updates are keyed by path, so a later update for the same file replaces an earlier one.
     */
    private fun collectVisibilityUpdate(
        updates: MutableMap<String, PendingSourceVisibilityUpdate>,
        source: Source.File,
        path: String,
        visibilityValue: Int?,
        existing: TrackSource?,
    ) {
        val update = pendingVisibilityUpdate(source, path, visibilityValue)
        // A hide request takes precedence, and the existing record's state is not consulted.
        if (update != null) {
            updates[update.idAtSource] = update
            return
        }
        if (existing?.let { TrackVisibilityRules.resolveVisibility(it) }?.isHidden != true) return
        // Only a record that currently resolves as hidden gets an unhide update; a visible or
        // absent record queues nothing.
        updates[path] = PendingSourceVisibilityUpdate(source.type, source.id, path, SourceInstanceVisibility(false, null))
    }

    private fun buildTrackFromExisting(
        track: EntangledTrack,
        source: Source.File,
        position: Int,
        lastModified: Long,
        now: Instant,
        folderTag: Tag,
    ): SourcedTrack {
        // The caller must pass a track that already holds a record of this source, otherwise the
        // non-null assertion throws.
        val trackSource = track.findSourceTrack(source)!!
        // Any previous modification time is replaced rather than duplicated.
        val metadata = trackSource.metadata.filter { it.key != LAST_MODIFIED_KEY } +
            Metadata(LAST_MODIFIED_KEY, lastModified.toString())
        // The album chosen is one that has a record of this source matching the track record's
        // album id.
        val album = track.albums.firstOrNull { album ->
            album.sources.any { it.source == source && it.idAtSource == trackSource.albumIdAtSource }
        }
        // The track is re-anchored under the folder tag at its new global position.
        val positions = listOf(
            PlaylistPosition(
                folderTag.source.source,
                folderTag.id,
                listOf(PositionEntry(trackSource.idAtSource, position, now)),
            ),
        )
        return SourcedTrack(
            trackSource.copy(metadata = metadata),
            track.trackInfo,
            listOf(folderTag),
            positions,
            emptyList(),
            album?.sources?.firstOrNull { it.source == source },
            album?.info,
        )
    }

    private fun buildTrackFromMetadata(
        meta: FileTrackMetadata,
        source: Source.File,
        position: Int,
        now: Instant,
        folderTag: Tag,
        folderTrackArtworkSource: String?,
    ): SourcedTrack {
        val positions = listOf(
            PlaylistPosition(
                folderTag.source.source,
                folderTag.id,
                listOf(PositionEntry(meta.filePath, position, now)),
            ),
        )
        // Files without a modification time carry no metadata entries.
        val metadata = meta.lastModified?.let { listOf(Metadata(LAST_MODIFIED_KEY, it.toString())) } ?: emptyList()
        // Embedded artwork is keyed by the file, folder artwork by the enclosing folder.
        val artworkPath = when {
            meta.artwork != null -> FileArtworkCache.saveBytes(
                meta.filePath.hashCode().toString().replace("-", "n"),
                meta.artwork,
            )
            folderTrackArtworkSource != null -> FileArtworkCache.copyFile(
                parentOf(meta.filePath).hashCode().toString().replace("-", "n") + "_folder",
                folderTrackArtworkSource,
            )
            else -> null
        }
        val image = artworkPath?.let { ImageItem.FileItem(it) }
        val trackSource = TrackSource(source, meta.filePath, meta.album, metadata)
        // A missing title becomes an empty string, and a missing artist or genre becomes an empty
        // list.
        val info = TrackInfo(
            meta.title ?: "",
            meta.artist?.let { listOf(Artist(it)) } ?: emptyList(),
            meta.bpm,
            meta.key,
            meta.genre?.let { listOf(Genre(it)) } ?: emptyList(),
            null,
            null,
            meta.duration,
            null,
            null,
        )
        // Album info is built even for a blank album name, but an album source record is only made
        // when the name is not blank.
        val albumInfo = meta.album?.let { AlbumInfo(name = it, albumCover = image) }
        val albumSource = meta.album?.takeIf { it.isNotBlank() }?.let { AlbumSource(source, it) }
        return SourcedTrack(trackSource, info, listOf(folderTag), positions, emptyList(), albumSource, albumInfo)
    }

    private fun readFileMetadata(path: String, lastModified: Long?): FileTrackMetadata {
        val extension = path.substringAfterLast('.').lowercase()
        val properties = readAudioMetadata(path)
        var title = (properties["title"] as? String)?.trim()
        val author = (properties["author"] as? String)?.trim()
        val album = (properties["album"] as? String)?.trim()
        val genre = (properties["genre"] as? String)?.trim()
        val date = (properties["date"] as? String)?.trim()
        val key = (properties["mp3.id3tag.v2.tkey"] as? String)?.trim()
        val id3Version = properties["mp3.id3tag.version"] as? String
        val artwork = properties["image"] as? ByteArray

        // ID3v1 titles are cut at 30 characters; take the rest from the file name when it continues there.
        if (id3Version?.startsWith("1") == true && title != null && title.length == 30) {
            val baseName = fileBaseName(path)
            val index = baseName.indexOf(title, 1)
            if (index > 0) {
                title = baseName.substring(index)
            }
        }

        val (artist, resolvedTitle) = splitArtistAndTitle(title, author, fileBaseName(path))
        // The raw duration is divided by 1,000,000, so 245,000,000 becomes 245.
        val duration = (properties["duration"] as? Number)?.let { (it.toLong() / 1000000).toInt() }
        // A track number or BPM that cannot be parsed becomes null instead of failing the read.
        val trackNumber = (properties["mp3.id3tag.track"] as? String)?.toIntOrNull()
        val bpm = (properties["mp3.id3tag.v2.tbp"] as? String)?.toFloatOrNull()
        return FileTrackMetadata(
            path,
            resolvedTitle,
            artist,
            album,
            genre,
            duration,
            date,
            trackNumber,
            bpm,
            key,
            extension,
            lastModified,
            artwork,
        )
    }

    private fun fileBaseName(path: String): String = baseNameOf(path)

    /**
     * Extensions are matched without regard to case.
     */
    private fun findFolderCover(dir: String): String? {
        val imageExtensions = setOf("jpg", "jpeg", "png")
        val images = listFilePaths(dir).filter { path ->
            imageExtensions.any { path.endsWith(it, ignoreCase = true) }
        }
        if (images.isEmpty()) return null
        // A single image is used whatever its name.
        if (images.size == 1) return images.first()

        val preferredPrefixes = listOf("cover.", "folder.", "front.", "album.")
        // With several images, the first whose name begins with a preferred prefix wins; if none
        // does, the folder has no cover.
        return images.firstOrNull { path ->
            val name = fileNameOf(path).lowercase()
            preferredPrefixes.any { name.startsWith(it) }
        }
    }

    /**
     * An exception from the check counts as a missing file.
     */
    private fun isExistingFile(path: String): Boolean = runCatching { fileExists(path) }.getOrDefault(false)

    companion object {
        // The metadata key under which a file's modification time is stored as text.
        private const val LAST_MODIFIED_KEY = "last_modified"
    }
}
