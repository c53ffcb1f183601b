/*
 * Implements the Apple Music sync backend, covering reads into bundles and writes back to the
 * service. observeChanges emits a stream of progress events, one Bundle per playlist and then the
 * "apple-music-library" pseudo-list, and finally Success; the first non-cancellation failure ends
 * the stream with an Unauthorized or Error event instead. Unchanged playlists are detected by
 * comparing the stored snapshot's version with resolveLastModified, and the stored items are
 * re-emitted. Before mapping, fetched songs are queued in the album cache and resolved with
 * fetchPending. On the write path, applyTagOps rejects unsupported operations before any network
 * call, optionally creates a playlist, then adds songs or rates and unrates them.
 */
package com.velnoro.p3.platform.applemusic.mapping

import com.velnoro.app.domain.sync.PlatformSnapshotBundle
import com.velnoro.app.domain.sync.PlaylistItemChange
import com.velnoro.app.domain.sync.SnapshotItem
import com.velnoro.app.domain.sync.SourceResolver2
import com.velnoro.app.domain.sync.SyncArgumentException
import com.velnoro.app.domain.sync.SyncBackend
import com.velnoro.app.domain.sync.SyncChange
import com.velnoro.app.domain.sync.SyncUpdate
import com.velnoro.app.domain.sync.TagSnapshot
import com.velnoro.app.domain.sync.TagSnapshotStore
import com.velnoro.app.domain.sync.createBundle
import com.velnoro.app.domain.sync.filterByPlatformVersion
import com.velnoro.app.domain.sync.TagSyncValidator.validateTagOperation
import com.velnoro.djlibrary.domain.core.ListVisibility
import com.velnoro.djlibrary.domain.core.PlatformListKinds
import com.velnoro.djlibrary.domain.core.PlaylistPosition
import com.velnoro.djlibrary.domain.core.PositionEntry
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TagSource
import com.velnoro.djlibrary.domain.core.TagType
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.p3.domain.platformlist.PlatformListCatalog
import com.velnoro.music.platform.AppleMusicPlatform
import com.velnoro.p3.platform.applemusic.cache.AlbumCache
import com.velnoro.p3.platform.applemusic.models.AppleMusicPlaylist
import com.velnoro.p3.platform.applemusic.models.AppleMusicPlaylistTrack
import com.velnoro.network.NotFoundException
import com.velnoro.network.UnauthorizedException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Apple Music sync processor.
 *
 * Handles playlist and library imports, write-back to library playlists
 * and Favorite Songs sync.
 */
class AppleMusicSyncProcessor(
    private val tagRepository: TrackRepository,
    private val client: AppleMusicPlatform,
    private val mapper: AppleMusicTrackMapper,
    private val libraryCache: AlbumCache,
    private val settings: SourceRepository,
    private val snapshotStore: TagSnapshotStore
) : SyncBackend {

    override fun supportedTypes(): Set<SourceType> = setOf(SourceType.AppleMusic)
    override fun priority(): Float = 0.65f

    /**
     * Built at construction from the injected settings repository, so every loadSource call
     * resolves through the same resolver.
     */
    private val sourceResolver = SourceResolver2(SourceType.AppleMusic, settings)

    /**
     * Every read and write path calls this first, so a missing Apple Music source fails the
     * operation with IllegalStateException.
     */
    override suspend fun loadSource(): Source {
        return sourceResolver.resolveSource()
            ?: throw IllegalStateException("No Apple Music source instance found")
    }

    /**
     * A null ids means a full sync of all library playlists plus the library; a non-null set
     * limits the sync to those playlist ids, and includes the library only if the set contains
     * "apple-music-library". The cast throws ClassCastException if the resolved source is another
     * variant.
     */
    override fun observeChanges(ids: Set<String>?): Flow<SyncUpdate> = flow {
        val source = loadSource() as Source.AppleMusic
        emit(SyncUpdate.Progress("Fetching playlists from Apple Music..."))

        val playlists = try {
            fetchPlaylists(ids)
        } catch (e: Exception) {
            // Cancellation is rethrown rather than turned into an Error event, so coroutine
            // cancellation still propagates; the same check guards every catch in this flow.
            if (e is CancellationException) throw e
            appleMusicLog.error("AppleMusicSyncProcessor", e) { playlistFetchFailedMessage(e) }
            emit(makeFailureEvent(e, "Failed to fetch Apple Music playlists: ${e.message}"))
            return@flow
        }

        // For ids = {"p1", "apple-music-library"}, one playlist is fetched and includeLibrary is
        // true, so totalPlaylists is 2; a full sync over 5 playlists gives 6.
        val includeLibrary = ids == null || ids.contains("apple-music-library")
        val totalPlaylists = playlists.size + if (includeLibrary) 1 else 0
        emit(SyncUpdate.Progress("Fetched ${playlists.size} playlists. Processing..."))
        if (totalPlaylists > 0) {
            emit(SyncUpdate.Progress("Fetching tracks for playlists...", 0, totalPlaylists, totalPlaylists))
        }

        playlists.forEachIndexed { index, playlist ->
            emit(SyncUpdate.Progress(
                message = "Fetching tracks for playlist ${index + 1}/${playlists.size}: ${playlist.name}",
                current = index,
                total = totalPlaylists
            ))

            // Targeted syncs skip the stored snapshot and always refetch.
            val snapshot = if (ids == null) {
                // The stored snapshot is read only for full syncs and feeds both the version check
                // and resolveLastModified.
                snapshotStore.fetchSnapshot(source, playlist.id)
            } else {
                null
            }
            val platformVersionId = resolveLastModified(playlist, snapshot)
            val playlistTag = mapper.buildPlaylistTag(source, playlist)
            val storedSnapshot = snapshot
            if (storedSnapshot != null) {
                // A non-null result means the stored snapshot matches the current version, so the
                // track fetch is skipped.
                val existingBundle = storedSnapshot.filterByPlatformVersion(platformVersionId)
                if (existingBundle != null) {
                    appleMusicLog.verbose("AppleMusicSyncProcessor") {
                        skippedUnchangedMessage(playlist, platformVersionId)
                    }
                    // The stored items are paired with a freshly built tag, so the tag's metadata
                    // is refreshed even when tracks are not refetched.
                    val bundle: PlatformSnapshotBundle = createBundle(existingBundle, playlistTag)
                    emit(SyncUpdate.Bundle(bundle))
                    return@forEachIndexed
                }
            }

            // A NotFoundException still emits the playlist, with no items. Any other failure
            // aborts the whole flow, so later playlists and the library are not processed.
            val playlistTracks = try {
                client.getPlaylistTracks(playlist.id)
            } catch (e: NotFoundException) {
                appleMusicLog.warn("AppleMusicSyncProcessor") {
                    noTrackRelationMessage(playlist)
                }
                emptyList()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                appleMusicLog.error("AppleMusicSyncProcessor", e) {
                    trackFetchFailedMessage(playlist, e)
                }
                emit(makeFailureEvent(e, "Failed to fetch tracks for playlist ${playlist.name}: ${e.message}"))
                return@flow
            }

            playlistTracks.forEach { track ->
                libraryCache.cacheSong(track.track)
            }
            // fetchPending must run after every song is queued and before buildPlaylistEvent,
            // which reads albums back through getAlbum.
            libraryCache.fetchPending()

            emit(
                buildPlaylistEvent(
                    source = source,
                    tagId = playlist.id,
                    name = playlist.name,
                    platformVersionId = platformVersionId,
                    playlistTracks = playlistTracks,
                    tag = playlistTag
                )
            )
        }

        // The library step runs after all playlists and reports current = playlists.size, so it
        // shows as the last unit of totalPlaylists.
        if (includeLibrary) {
            emit(
                SyncUpdate.Progress(
                    message = "Fetching Apple Music library songs...",
                    current = playlists.size,
                    total = totalPlaylists
                )
            )
            try {
                val librarySongs = client.getLibrarySongs()
                librarySongs.forEach { song ->
                    libraryCache.cacheSong(song)
                }
                libraryCache.fetchPending()
                // The library tag uses the fixed id "apple-music-library", which is the id
                // applyTagOps checks when no tag is given.
                val libraryTag = Tag(
                    TagSource.Active(source, "apple-music-library"),
                    "Library",
                    TagType.Collection,
                    null,
                    platformListKind = PlatformListKinds.appleMusicLibrary,
                    capabilities = PlatformListCatalog.getDefaultCapabilities(),
                    visibility = ListVisibility.Internal
                )
                // Library songs are wrapped as playlist tracks so buildPlaylistEvent can be
                // reused. Its version is null, so it carries no platformVersionId.
                val libraryPlaylistTracks = librarySongs.map { song ->
                    AppleMusicPlaylistTrack(song)
                }
                emit(
                    buildPlaylistEvent(
                        source = source,
                        tagId = "apple-music-library",
                        name = "Library",
                        platformVersionId = null,
                        playlistTracks = libraryPlaylistTracks,
                        tag = libraryTag
                    )
                )
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                appleMusicLog.error("AppleMusicSyncProcessor", e) { libraryFailedMessage(e) }
                emit(makeFailureEvent(e, "Failed to fetch Apple Music library songs: ${e.message}"))
                return@flow
            }
        }

        // Bundles were already emitted one by one, so the final Success carries an empty list.
        emit(SyncUpdate.Success(bundles = emptyList()))
    }

    /**
     * Returns null after logging on any non-cancellation failure, so callers cannot tell a missing
     * list from a failed request.
     */
    override suspend fun loadTagSnapshot(id: String): TagSnapshot? {
        val source = loadSource()
        return try {
            if (id == "apple-music-library") {
                val librarySongs = client.getLibrarySongs()
                // Positions are 0-based indices in the order the service returns the songs.
                val items = librarySongs.mapIndexed { index, song ->
                    SnapshotItem(idAtSource = song.catalogId, position = index)
                }
                TagSnapshot(
                    source = source,
                    tagIdAtSource = id,
                    items = items
                )
            } else {
                // A failed metadata lookup only drops platformVersionId. A failed track fetch
                // falls to the catch below and yields null.
                val playlist = runCatching { client.getLibraryPlaylist(id) }.getOrNull()
                val tracks = client.getPlaylistTracks(id)
                val items = tracks.mapIndexed { index, track ->
                    SnapshotItem(track.track.catalogId, index, null)
                }
                TagSnapshot(
                    source = source,
                    tagIdAtSource = id,
                    items = items,
                    platformVersionId = playlist?.lastModifiedDate
                )
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            appleMusicLog.error("AppleMusicSyncProcessor", e) { tagSnapshotFailureMessage(id, e) }
            null
        }
    }

    /**
     * Without a tag, isRegularPlaylist is false and library detection depends only on the id.
     */
    override suspend fun applyOpsForId(id: String, ops: SyncChange, snapshot: TagSnapshot?): String? {
        return applyTagOps(id, ops, tag = null)
    }

    override suspend fun applyOpsForTag(tag: Tag, ops: SyncChange, snapshot: TagSnapshot?): String? {
        // Validation runs before any other step, so an invalid operation reaches neither the
        // repository nor the client.
        validateTagOperation(tag, ops)
        return applyTagOps(tag.id, ops, tag)
    }

    private suspend fun applyTagOps(tagId: String,
                                    ops: SyncChange,
                                    tag: Tag?): String? {
        // Adds come only from Modification and Create, and removes only from Modification; other
        // operation kinds contribute nothing here.
        val adds = when (ops) {
            is SyncChange.Modification -> ops.adds
            is SyncChange.Create ->  ops.adds
            else -> emptyList()
        }
        val removes = (ops as? SyncChange.Modification)?.removes ?: emptyList()
        val isRegularPlaylist = tag != null && isRegularPlaylist(tag)
        // For example, a Modification with removes on a list that is not a regular playlist yields
        // "removing tracks". Any Modification with moves yields "reordering", whatever the tag.
        val unsupported = when (ops) {
            is SyncChange.Delete -> "deleting a playlist"
            is SyncChange.Create -> null
            is SyncChange.Rename -> "renaming a playlist"
            is SyncChange.Modification -> {
                when {
                    removes.isNotEmpty() && !isRegularPlaylist -> "removing tracks"
                    ops.moves.isNotEmpty() -> "reordering"
                    else -> null
                }
            }
        }

        // Thrown before loadSource and before any client call, so a rejected operation has no side
        // effects.
        if (unsupported != null) {
            throw SyncArgumentException("Apple Music does not support $unsupported ($tagId)")
        }

        val source = loadSource()
        var targetPlaylistId = tagId
        if (ops is SyncChange.Create) {
            // Create needs the local tag for its name; if the tag is absent, null is returned and
            // nothing is created.
            val playlist = tagRepository.getTag(tagId, source) ?: return null
            val created = try {
                client.createLibraryPlaylist(name = playlist.name)
            } catch (e: Exception) {
                if (e !is CancellationException) {
                    appleMusicLog.error("AppleMusicSyncProcessor", e) {
                        playlistCreateFailureMessage(e)
                    }
                }
                // Rethrown in every case, but only non-cancellation failures are logged.
                throw e
            }
            targetPlaylistId = created.id
        }

        if (!isRegularPlaylist) {
            // Blank ids are dropped and duplicates collapsed: ["a", "", "a", "b"] becomes ["a",
            // "b"].
            val addIds = adds.map { it.idAtSource }.filter { it.isNotBlank() }.distinct()
            // The library is targeted when the tag's kind is the library kind or, with no tag,
            // when the id is "apple-music-library"; otherwise songs go to targetPlaylistId.
            val isLibrary = (tag?.platformListKind == PlatformListKinds.appleMusicLibrary) ||
                (tag == null && targetPlaylistId == "apple-music-library")
            try {
                if (addIds.isNotEmpty()) {
                    if (isLibrary) {
                        client.addLibrarySongs(addIds)
                    } else {
                        client.addSongsToPlaylist(targetPlaylistId, addIds)
                    }
                }
            } catch (e: Exception) {
                appleMusicLog.error("AppleMusicSyncProcessor", e) { opsFailureMessage(tagId, e) }
                // A newly created playlist is still returned when adding its tracks fails.
                if (e is CancellationException || ops !is SyncChange.Create) {
                    throw(e)
                }
            }
        } else {
            // Regular playlists go through the rating path with the original tagId, and the method
            // returns null.
            applyPlaylistOps(tagId, adds, removes)
            return null
        }
        // Only a Create returns an id, the one assigned by the service; all other operations
        // return null.
        return if (ops is SyncChange.Create) targetPlaylistId else null
    }

    private suspend fun applyPlaylistOps(
        playlistId: String,
        adds: List<PlaylistItemChange.Add>,
        removes: List<PlaylistItemChange.Remove>
    ) {
        try {
            val addIds = adds.map { it.idAtSource }.filter { it.isNotBlank() }.distinct()
            val removeIds = removes.map { it.idAtSource }.filter { it.isNotBlank() }.distinct()

            // Non-imported add ids are first added to the library, then every add id is rated 1
            // and every remove id is unrated. For adds ["i.x", "123"]: addLibrarySongs(["123"]),
            // rateLibrarySong("i.x", 1), rateSong("123", 1).
            val catalogAddIds = addIds.filterNot(::isImportedId)
            if (catalogAddIds.isNotEmpty()) {
                client.addLibrarySongs(catalogAddIds)
            }
            // Imported ("i.") ids are rated through the library endpoints, the rest through the catalog ones.
            addIds.forEach { id ->
                if (isImportedId(id)) {
                    client.rateLibrarySong(id, 1)
                } else {
                    client.rateSong(id, 1)
                }
            }
            removeIds.forEach { id ->
                if (isImportedId(id)) {
                    client.unrateLibrarySong(id)
                } else {
                    client.unrateSong(id)
                }
            }
        } catch (e: Exception) {
            // Calls made before a failure stay applied; the error, cancellation included, is
            // logged and rethrown.
            appleMusicLog.error("AppleMusicSyncProcessor", e) { favoriteOpsFailureMessage(playlistId, e) }
            throw e
        }
    }

    /**
     * A leading "i." is the only test that routes an id to the library endpoints.
     */
    private fun isImportedId(id: String): Boolean = id.startsWith("i.")

    /**
     * A targeted sync makes one getLibraryPlaylist call per id, and any failure propagates to
     * observeChanges, which ends the flow.
     */
    private suspend fun fetchPlaylists(ids: Set<String>?): List<AppleMusicPlaylist> {
        if (ids == null) {
            return client.getLibraryPlaylists()
        }
        val filtered = ids.filterNot { it == "apple-music-library" }
        if (filtered.isEmpty()) {
            return emptyList()
        }
        return filtered.map { id -> client.getLibraryPlaylist(id) }
    }

    private suspend fun resolveLastModified(
        playlist: AppleMusicPlaylist,
        snapshot: TagSnapshot?
    ): String? {
        // The playlist's own non-blank date wins. With no stored version, null is returned without
        // a request; otherwise the playlist is refetched, and a blank date or a failed call gives
        // null.
        playlist.lastModifiedDate?.let { if (it.isNotBlank()) return it }
        if (snapshot?.platformVersionId.isNullOrBlank()) return null
        val refreshed = runCatching { client.getLibraryPlaylist(playlist.id).lastModifiedDate }.getOrNull()
        return refreshed?.takeIf { it.isNotBlank() }
    }

    private fun buildPlaylistEvent(
        source: Source.AppleMusic,
        tagId: String,
        name: String,
        platformVersionId: String?,
        playlistTracks: List<AppleMusicPlaylistTrack>,
        tag: Tag
    ): SyncUpdate.Bundle {
        // Groups every index at which a catalog id occurs: for [A, B, A], A maps to [0, 2] and B
        // to [1]. Each mapped track then carries all of its positions.
        val positionsById = mutableMapOf<String, MutableList<PositionEntry>>()
        val platformListSnapshotItems = mutableListOf<SnapshotItem>()

        playlistTracks.forEachIndexed { index, playlistTrack ->
            val catalogId = playlistTrack.track.catalogId
            val entries = positionsById.getOrPut(catalogId) { mutableListOf() }
            entries.add(PositionEntry(catalogId, index))
            // Snapshot items keep one entry per row, duplicates included, so the stored order
            // matches the service's order.
            platformListSnapshotItems.add(SnapshotItem(idAtSource = catalogId, position = index))
        }
        val mappedTracks = playlistTracks.map { playlistTrack ->
            val track = playlistTrack.track
            // The album is null when the song has no albumId or the cache has no entry for it.
            val album = track.albumId?.let { libraryCache.getAlbum(it) }
            val positionEntries = positionsById[track.catalogId].orEmpty()
            mapper.buildTrack(
                music = source,
                song = track,
                tags = listOf(tag),
                playlistPositions = listOf(
                    PlaylistPosition(
                        playlistTagSource = source,
                        playlistTagId = tagId,
                        positions = positionEntries
                    )
                ),
                album = album
            )
        }
        return SyncUpdate.Bundle(
            PlatformSnapshotBundle(
                snapshot = TagSnapshot(
                    source = source,
                    tagIdAtSource = tagId,
                    items = platformListSnapshotItems,
                    tagName = name,
                    platformVersionId = platformVersionId,
                ),
                pendingTag = tag,
                pendingTracks = LinkedHashSet(mappedTracks)
            )
        )
    }

    /**
     * Only UnauthorizedException maps to Unauthorized; every other failure becomes a generic Error
     * with the same message.
     */
    private fun makeFailureEvent(e: Exception, message: String): SyncUpdate {
        return if (e is UnauthorizedException) {
            SyncUpdate.Unauthorized(message)
        } else {
            SyncUpdate.Error(message)
        }
    }

    private fun playlistFetchFailedMessage(e: Exception): String = "Failed to fetch Apple Music playlists: ${e.message}"

    private fun skippedUnchangedMessage(playlist: AppleMusicPlaylist, platformVersionId: String?): String {
        return "Skipping unchanged Apple Music playlist " +
            "'${playlist.name}' (lastModifiedDate=$platformVersionId)"
    }

    /**
     * Logged as a warning when getPlaylistTracks throws NotFoundException, just before the
     * playlist is treated as empty.
     */
    private fun noTrackRelationMessage(playlist: AppleMusicPlaylist): String {
        return "Apple Music playlist '${playlist.name}' has no track relationship; treating as empty"
    }

    private fun trackFetchFailedMessage(playlist: AppleMusicPlaylist, e: Exception): String {
        return "Failed to fetch tracks for playlist ${playlist.name}: ${e.message}"
    }

    private fun libraryFailedMessage(e: Exception): String = "Failed to fetch Apple Music library songs: ${e.message}"

    private fun playlistCreateFailureMessage(e: Exception): String {
        return "Failed to create Apple Music playlist: ${e.message}"
    }

    private fun tagSnapshotFailureMessage(id: String, e: Exception): String {
        return "Failed to fetch Apple Music tag snapshot $id: ${e.message}"
    }

    /**
     * Logged by applyTagOps when adding songs fails, including the case where a newly created
     * playlist is still returned.
     */
    private fun opsFailureMessage(id: String, e: Exception): String {
        return "Failed to apply Apple Music ops for $id: ${e.message}"
    }

    /**
     * Used only by applyPlaylistOps, the rating path taken for regular playlists.
     */
    private fun favoriteOpsFailureMessage(id: String, e: Exception): String {
        return "Failed to apply Apple Music Favorite Songs ops for $id: ${e.message}"
    }
}
