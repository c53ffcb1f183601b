/*
 * Imports an iTunes library into the sync system as read-only bundles. observeChanges reads a
 * snapshot, stores the library root path, dedupes tracks by path and emits one bundle for the
 * whole library plus one per kept playlist, building each on Dispatchers.Default. A full run (ids
 * null) caches the snapshot in librarySnapshot. syncLibrary, reached through forgetIdentifiers,
 * later uses that cache to detach file sources whose paths have left the library. Edits pushed
 * back are refused: applyOpsForId throws for any change that carries work.
 */
package com.velnoro.p3.platform.itunes.sync

import com.velnoro.app.domain.sync.PlatformSnapshotBundle
import com.velnoro.app.domain.sync.SnapshotItem
import com.velnoro.app.domain.sync.SourceResolver2
import com.velnoro.app.domain.sync.SyncBackend
import com.velnoro.app.domain.sync.SyncChange
import com.velnoro.app.domain.sync.SyncUpdate
import com.velnoro.app.domain.sync.TagSnapshot
import com.velnoro.djlibrary.domain.core.PlaylistPosition
import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.SourcedTrack
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.p3.logging.Logger2
import com.velnoro.platform.itunes.ITunesLibraryException
import com.velnoro.platform.itunes.ITunesLibrarySnapshot
import com.velnoro.platform.itunes.ITunesNormalizer
import com.velnoro.platform.itunes.ITunesSnapshotFilter
import com.velnoro.platform.itunes.ITunesSnapshotLoader
import com.velnoro.platform.itunes.ITunesTrackMapper
import com.velnoro.platform.itunes.codeOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import java.util.concurrent.CancellationException

class ITunesSyncProcessor(
    private val libraryReader: ITunesSnapshotLoader,
    private val tagMapper: ITunesTrackMapper,
    private val repository: SourceRepository,
    private val trackRepository: TrackRepository
) : SyncBackend {
    private val sourceTypes = setOf(SourceType.ITunes)
    private val sourceLookup = SourceResolver2(SourceType.ITunes, repository)
    /**
     * Written only by a full observeChanges run, so syncLibrary has nothing to compare against
     * until one has finished.
     */
    private var librarySnapshot: ITunesLibrarySnapshot? = null

    override fun supportedTypes(): Set<SourceType> = sourceTypes

    /**
     * A null from the resolver becomes an IllegalStateException, so callers never get a null
     * source.
     */
    override suspend fun loadSource(): Source = sourceLookup.resolveSource()
        ?: throw IllegalStateException("No iTunes source instance found")

    /**
     * ids null means everything; otherwise only the listed ids, where "itunes-library" selects the
     * whole-library bundle and any other id is a playlist persistent id.
     */
    override fun observeChanges(ids: Set<String>?): Flow<SyncUpdate> = flow {
        val source = loadSource() as? Source.ITunes
            ?: throw IllegalStateException("iTunes source instance has the wrong type")
        val fileSource = repository.getOrCreateITunesFile().getOrNull()
            ?: throw IllegalStateException("No iTunes file companion")
        emit(SyncUpdate.Progress("Reading iTunes library..."))
        val snapshot = try {
            // A null snapshot is turned into ITunesLibraryException so it takes the same Error
            // path as a reader failure, carrying that exception's code.
            libraryReader.loadSnapshot() ?: throw ITunesLibraryException("No iTunes library was read.")
        } catch (e: ITunesLibraryException) {
            Logger2.instance().errorWithThrowable("ITunesSyncProcessor", e) { e.message ?: "" }
            emit(SyncUpdate.Error(message = e.message ?: "Could not read the iTunes library.", errorCode = e.code.name))
            return@flow
        } catch (e: Exception) {
            // Cancellation is rethrown so a cancelled collector stops instead of being reported as
            // a read error.
            if (e is CancellationException) throw e
            Logger2.instance().errorWithThrowable("ITunesSyncProcessor", e) { "iTunes library read failed" }
            emit(SyncUpdate.Error(message = "Could not read the iTunes library: ${e.message}", errorCode = codeOf(e).name))
            return@flow
        }
        // Partial runs still read the whole library but leave the cached snapshot unchanged.
        if (ids == null) {
            librarySnapshot = snapshot
        }
        // Done before any bundle is emitted; a null or blank location leaves the stored root paths
        // as they were.
        setRootPath(source, fileSource, snapshot.libraryLocation)
        val dedupedTracks = ITunesSnapshotFilter.dedupeTracksByPath(snapshot)
        // Playlists are filtered to these ids, and lookups below drop any entry that is not here,
        // so tracks removed by deduping never reach a playlist bundle.
        val tracksByPersistentId = dedupedTracks.associateBy { it.persistentId }
        val libraryTag = tagMapper.libraryTag(source)
        val playlists = ITunesSnapshotFilter.filterPlaylists(
            snapshot = snapshot,
            keptPersistentIds = tracksByPersistentId.keys
        )

        if (ids == null || "itunes-library" in ids) {
            emit(SyncUpdate.Bundle(withContext(Dispatchers.Default) {
                // Library positions are looked up with the normalized persistent id, while
                // playlist positions below use the raw id.
                val positions = tagMapper.trackPositions(source, dedupedTracks)
                val tracks = dedupedTracks.map { track ->
                    tagMapper.mapTrack(
                        source = source,
                        fileSource = fileSource,
                        track = track,
                        tags = listOf(libraryTag),
                        positions = positions.of(ITunesNormalizer.normalizePersistentId(track.persistentId))
                    )
                }
                buildResult(source, "itunes-library", "Library", libraryTag, tracks)
            }))
        }

        for (playlist in playlists) {
            if (ids != null && playlist.persistentId !in ids) continue
            // withContext returns the bundle and emit runs afterwards in the flow's own context,
            // because emitting from inside another dispatcher breaks the flow context rule.
            emit(SyncUpdate.Bundle(withContext(Dispatchers.Default) {
                val tag = tagMapper.playlistTag(source, playlist)
                val positions = tagMapper.playlistPositions(source, playlist)
                val tracks = playlist.trackPersistentIds
                    .mapNotNull { tracksByPersistentId[it] }
                    .map { track ->
                        tagMapper.mapTrack(
                            source = source,
                            fileSource = fileSource,
                            track = track,
                            tags = listOf(tag),
                            positions = positions.of(track.persistentId)
                        )
                    }
                buildResult(source, playlist.persistentId, playlist.name, tag, tracks)
            }))
        }

        // Sent only after every requested bundle; a failed read returns earlier with Error and no
        // Success.
        emit(SyncUpdate.Success(emptyList()))
    }

    override suspend fun applyOpsForId(id: String, change: SyncChange, snapshot: TagSnapshot?): String? {
        // Only a Modification whose four lists are all empty counts as a no-op and returns null;
        // one add, remove, move or update makes it throw.
        val isImportOnly = when (change) {
            is SyncChange.Create,
            is SyncChange.Delete,
            is SyncChange.Rename -> true
            is SyncChange.Modification -> change.adds.isNotEmpty() ||
                    change.removes.isNotEmpty() ||
                    change.moves.isNotEmpty() ||
                    change.updates.isNotEmpty()
        }
        if (isImportOnly) throw UnsupportedOperationException("iTunes is import-only")
        return null
    }

    override suspend fun forgetIdentifiers(ids: Set<String>?) {
        // Has an effect only when ids is null and a snapshot is cached, as syncLibrary returns
        // otherwise.
        syncLibrary(ids = ids)
    }

    private suspend fun setRootPath(
        source: Source.ITunes,
        fileSource: Source.File.ITunesFile,
        libraryLocation: String?
    ) {
        val rootPath = libraryLocation?.takeIf { it.isNotBlank() } ?: return
        repository.updateRootPath(source.id, rootPath)
        // The iTunes source and its file companion both get the same path.
        repository.upsert(fileSource.copy(rootPath = rootPath))
    }

    /** The entries of the track [id] alone, so each track is stored at its own positions in a list. */
    private fun List<PlaylistPosition>.of(id: String): List<PlaylistPosition> =
        map { list -> list.copy(positions = list.positions.filter { it.trackIdAtSource == id }) }

    private fun buildResult(
        source: Source.ITunes,
        playlistPersistentId: String,
        playlistName: String,
        tag: Tag,
        tracks: List<SourcedTrack>
    ): PlatformSnapshotBundle {
        // The index is the position in the given list, so missing tracks close up the gaps:
        // playlist [A, X, B] with X dropped gives A at 0 and B at 1.
        val items = tracks.mapIndexed { index, track ->
            SnapshotItem(track.rootSource.idAtSource, index)
        }
        return PlatformSnapshotBundle(
            snapshot = TagSnapshot(source, playlistPersistentId, items, playlistName),
            pendingTag = tag,
            pendingTracks = tracks.toSet()
        )
    }

    suspend fun syncLibrary(
        ids: Set<String>?,
        snapshot: ITunesLibrarySnapshot? = librarySnapshot
    ) {
        // Partial requests and a missing snapshot make this a no-op.
        if (ids != null || snapshot == null) return
        val fileSource = repository.getOrCreateITunesFile().getOrNull() ?: return
        // File-source ids are compared with track locations, so an entry stays attached only while
        // its idAtSource matches a path in the deduped snapshot.
        val libraryPaths = ITunesSnapshotFilter.dedupeTracksByPath(snapshot)
            .mapNotNull { it.location }
            .toSet()

        // Detach iTunes file sources whose path is no longer in the library snapshot.
        val allTracks = trackRepository.getAllTracksBySource(fileSource).getOrNull().orEmpty()
        for (track in allTracks) {
            // Only entries of this file companion are checked; other sources on the same track are
            // left attached.
            val staleSources = track.sources.filter { entry ->
                entry.source == fileSource && entry.idAtSource !in libraryPaths
            }
            for (sourceEntry in staleSources) {
                trackRepository.removeSourceFromTrack(track.trackId, sourceEntry)
            }
        }
    }
}
