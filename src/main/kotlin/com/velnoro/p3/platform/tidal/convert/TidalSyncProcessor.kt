/*
 * Turns Tidal playlists and favorites into a flow of progress, bundle, error and success updates,
 * and applies planned local changes back to Tidal. observeChanges resolves the Tidal source,
 * fetches user playlists (or only the filtered ones), and emits one bundle per playlist and then
 * one for favorites, each built from a cached TagSnapshot when its version still matches or else
 * from freshly fetched tracks. Album covers missing from the track data are queued and flushed
 * through the album cache before tracks are mapped. The writing side goes through applyOpsForId or
 * applyOpsForTag into applyOps, and TIDAL track ids that are confirmed or accepted are recorded in
 * the optional key store.
 */
package com.velnoro.p3.platform.tidal.convert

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
import com.velnoro.app.domain.sync.PlatformSnapshotBundle
import com.velnoro.app.domain.sync.SnapshotItem
import com.velnoro.app.domain.sync.SourceKeyStore
import com.velnoro.app.domain.sync.SourceResolver2
import com.velnoro.app.domain.sync.SyncBackend
import com.velnoro.app.domain.sync.SyncChange
import com.velnoro.app.domain.sync.SyncUpdate
import com.velnoro.app.domain.sync.TagSnapshot
import com.velnoro.app.domain.sync.TagSnapshotStore
import com.velnoro.app.domain.sync.TagSyncValidator
import com.velnoro.app.domain.sync.createBundle
import com.velnoro.app.domain.sync.filterByPlatformVersion
import com.velnoro.p3.platform.tidal.api.TidalApi
import com.velnoro.p3.platform.tidal.cache.AlbumCache
import com.velnoro.p3.platform.tidal.models.TidalPlaylistItem
import com.velnoro.p3.platform.tidal.models.TidalSkippedItem
import com.velnoro.p3.platform.tidal.models.TidalTrack
import com.velnoro.p3.logging.Logger2
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Syncs the user's Tidal playlists and favorites as a flow of [SyncUpdate] bundles, and applies
 * pushed changes back to Tidal.
 *
 * **Sync (platform → local)**: yields one [SyncUpdate.Bundle] per user playlist (plus one for
 * favorites); each bundle holds the platform snapshot with positions plus the mapped [Tag] and
 * tracks.
 *
 * **Delta fast-path**: on an unfiltered sync, playlists whose stored [TagSnapshot] still matches the
 * API's `lastModifiedAt` are re-emitted from that snapshot instead of re-fetching every track; the
 * favorites' last-modified value lets them skip the same way.
 */
class TidalSyncProcessor(
    private val applyTagOpsOn: TrackRepository,
    private val tidalApi: TidalApi,
    private val itemMapper: TidalConverter,
    private val albumCache: AlbumCache,
    private val repository: SourceRepository,
    private val snapshotStore: TagSnapshotStore,
    private val idIndex: SourceKeyStore?,
) : SyncBackend {
    override fun supportedTypes(): Set<SourceType> = setOf(SourceType.Tidal)
    override fun priority(): Float = 0.65f

    /**
     * Built once from the repository; loadSource returns whatever it resolves and throws when
     * nothing is found, so every entry point fails before any Tidal call if no Tidal source
     * exists.
     */
    private val sourceResolver = SourceResolver2(SourceType.Tidal, repository)

    override suspend fun loadSource(): Source =
        sourceResolver.resolveSource() ?: throw IllegalStateException("No Tidal source instance found")

    /**
     * Any exit through return@flow ends the flow without the final Success, and later playlists
     * and favorites are then not emitted either.
     */
    override fun observeChanges(filter: Set<String>?): Flow<SyncUpdate> = flow {
        // This call sits outside any try, so a missing source fails the flow's collection instead
        // of emitting an Error update.
        val source = loadSource()

        // Load account country
        tidalApi.loadAccountCountry()

        emit(SyncUpdate.Progress(message = "Fetching playlists from Tidal..."))

        val allPlaylists = try {
            // Full sync lists everything; a filtered sync fetches just the targeted ones.
            if (filter == null) {
                tidalApi.fetchUserPlaylists()
            } else {
                // The favorites key is not a playlist id, so it is dropped here and handled by
                // includeFavorites below; ids for which fetchPlaylist returns null are skipped
                // silently.
                filter
                    .filter { it != "tidal-favorites" }
                    .mapNotNull { tidalApi.fetchPlaylist(it) }
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine still stops; every other failure becomes
            // an Error update followed by the end of the flow.
            if (e is kotlinx.coroutines.CancellationException) throw e
            Logger2.instance().error("TidalSyncProcessor", e) { "Failed to fetch Tidal playlists: ${e.message}" }
            emit(SyncUpdate.Error("Failed to fetch Tidal playlists: ${e.message}"))
            return@flow
        }

        // Skip non-user playlists (editorial, artist, etc.)
        val playlists = allPlaylists.filter { it.playlistType == "USER" }
        if (playlists.size < allPlaylists.size) {
            Logger2.instance().debug(tag = "TidalSyncProcessor") {
                "Skipping ${allPlaylists.size - playlists.size} non-user playlists (editorial, artist, etc.)"
            }
        }

        val includeFavorites = filter == null || filter.contains("tidal-favorites")
        // Example: three user playlists on an unfiltered sync give 3 + 1 = 4, with favorites
        // counted as the last list at index 3.
        val totalLists = playlists.size + if (includeFavorites) 1 else 0
        emit(SyncUpdate.Progress(
            message = "Fetched ${playlists.size} playlists. Processing..."
        ))
        // The counted progress update is only sent when there is at least one list to process.
        if (totalLists > 0) {
            emit(SyncUpdate.Progress(
                message = "Fetching tracks for playlists...",
                current = 0, total = totalLists, totalLists
            ))
        }

        // Process each playlist
        playlists.forEachIndexed { index, playlist ->
            emit(SyncUpdate.Progress(
                message = "Fetching tracks for playlist ${index + 1}/${playlists.size}: ${playlist.title}",
                current = index, total = totalLists
            ))

            // Unfiltered sync only: a playlist whose stored snapshot still matches its
            // lastModifiedAt is re-emitted from that snapshot instead of re-fetching its tracks.
            // A targeted sync always re-fetches.
            val cachedSnapshot = if (filter != null) {
                        null
                    } else {
                        // A missing snapshot, or a null from filterByPlatformVersion, falls
                        // through to the full track fetch below.
                        snapshotStore.fetchSnapshot(source,playlist.id)
                            ?.filterByPlatformVersion(playlist.lastModifiedAt)
                    }
            if (cachedSnapshot != null) {
                Logger2.instance().debug(tag = "TidalSyncProcessor") {
                    "Skipping unchanged Tidal playlist '${playlist.title}' (lastModifiedAt=${playlist.lastModifiedAt})"
                }
                // The tag is always rebuilt from the current playlist, so a title change still
                // reaches the bundle even when the items come from the cached snapshot.
                val tag = itemMapper.toTag(source as Source.Tidal, playlist)
                emit(SyncUpdate.Bundle(createBundle(cachedSnapshot, tag)))
                return@forEachIndexed
            }

            // A failed track fetch for one playlist ends the whole flow, so later playlists and
            // favorites are not emitted either.
            val tracks = try {
                tidalApi.fetchPlaylistTracks(playlist.id)
            } catch (e: Exception) {
                if (e is kotlinx.coroutines.CancellationException) throw e
                Logger2.instance().error("TidalSyncProcessor", e) { "Failed to fetch tracks for playlist ${playlist.title}: ${e.message}" }
                emit(SyncUpdate.Error("Failed to fetch tracks for playlist ${playlist.title}: ${e.message}"))
                return@flow
            }

            // Runs before mapping; tracks TIDAL marks as not streamable are checked, and any
            // confirmed ones are added to the key index.
            checkNonStreamable(tracks.map { it.track })

            // Albums without a cover are queued for the album cache.
            val albumIdsToFetch = tracks.mapNotNull { playlistTrack ->
                val album = playlistTrack.track.album
                // A null album yields a null id and is dropped by mapNotNull; an album with a
                // cover is not queued, and blank ids are removed next.
                if (album?.cover.isNullOrBlank()) album?.id else null
            }.filter { it.isNotBlank() }

            // The queue is flushed before the mapping below reads albumCache.getAlbum, so fetched
            // albums can replace the ones in the track data.
            albumIdsToFetch.forEach { albumCache.enqueue(it) }
            albumCache.flushQueued()

            // Groups every occurrence by track id; a track at positions 0 and 4 gets two entries,
            // and both copies of it carry that same two-entry list.
            val tagPositions: Map<String, MutableList<PositionEntry>> = buildMap {
                tracks.forEachIndexed { position, playlistTrack ->
                    getOrPut(playlistTrack.track.id) { mutableListOf() }.add(
                        PositionEntry(
                            trackIdAtSource = playlistTrack.track.id,
                            position = position,
                            addedAt = playlistTrack.addedAt,
                            playlistItemIdAtSource = playlistTrack.itemId
                        )
                    )
                }
            }

            // Map the playlist and its tracks to domain objects.
            val tag = itemMapper.toTag(source as Source.Tidal, playlist)
            // Each track carries every position it holds in the playlist.
            val snapshotItems = mutableListOf<SnapshotItem>()
            // The snapshot gets one item for every occurrence, while the LinkedHashSet keeps a
            // mapped track only once if an equal one was already collected, preserving first-seen
            // order.
            val mappedTracks = tracks.mapIndexedTo(LinkedHashSet()) { position, playlistTrack ->
                snapshotItems += SnapshotItem(playlistTrack.track.id, position, playlistTrack.addedAt, playlistTrack.itemId)
                val entries = tagPositions[playlistTrack.track.id].orEmpty()
                val trackToConvert = playlistTrack.track
                    .let { t -> t.album?.id?.let { albumCache.getAlbum(it) }?.let { t.copy(album = it) } ?: t }
                itemMapper.toTrack(source, trackToConvert, listOf(tag), listOf(PlaylistPosition(source, playlist.id, entries)))
            }
            // The stored version is this playlist's lastModifiedAt, which the fast path above
            // compares on the next unfiltered sync.
            val snapshot = TagSnapshot(
                source = source, tagIdAtSource = playlist.id,
                items = snapshotItems,
                playlist.title,
                platformVersionId = playlist.lastModifiedAt
            )
            emit(SyncUpdate.Bundle(PlatformSnapshotBundle(snapshot, tag, mappedTracks)))
        }

        // Sync the user's favorited tracks as a synthetic "Favorites" playlist — unless this is
        // a filtered sync that didn't target it.
        if (includeFavorites) {
            emit(SyncUpdate.Progress(
                message = "Fetching Tidal favorites...",
                current = playlists.size, total = totalLists
            ))
            try {
                // Delta check: an unchanged favorites collection skips the full favorites fetch,
                // the same way the playlists use lastModifiedAt.
                val favoritesVersion = tidalApi.fetchFavoritesLastModifiedAt()
                val cachedFavoritesSnapshot = if (filter == null) {
                    snapshotStore.fetchSnapshot(source, "tidal-favorites")
                        ?.filterByPlatformVersion(favoritesVersion)
                } else null

                if (cachedFavoritesSnapshot != null) {
                    Logger2.instance().debug(tag = "TidalSyncProcessor") {
                        "Skipping unchanged Tidal favorites (lastModifiedAt=$favoritesVersion)"
                    }
                    val tag = createFavoritesTag(source)
                    emit(SyncUpdate.Bundle(createBundle(cachedFavoritesSnapshot, tag)))
                } else {
                    val favorites = tidalApi.getFavorites()

                    checkNonStreamable(favorites.map { it.track })

                    // Queue missing album covers, same as for playlist tracks.
                    favorites
                        .mapNotNull { it.track.album?.takeIf { a -> a.cover.isNullOrBlank() }?.id }
                        .filter { it.isNotBlank() }
                        .forEach { albumCache.enqueue(it) }
                    albumCache.flushQueued()

                    // Favorites entries carry no playlist item id, unlike playlist entries, so
                    // their removals are addressed by track id in applyOps.
                    val favoritePositions = buildMap<String, MutableList<PositionEntry>> {
                        favorites.forEachIndexed { position, item ->
                            getOrPut(item.track.id) { mutableListOf() }
                                .add(PositionEntry(item.track.id, position, item.addedAt))
                        }
                    }

                    val tag = createFavoritesTag(source)

                    val favSnapshotItems = mutableListOf<SnapshotItem>()
                    val mappedFavorites = favorites.mapIndexedTo(LinkedHashSet()) { position, item ->
                        favSnapshotItems += SnapshotItem(item.track.id, position, item.addedAt)
                        val entries = favoritePositions[item.track.id].orEmpty()
                        val trackToConvert = item.track
                            .let { t -> t.album?.id?.let { albumCache.getAlbum(it) }?.let { t.copy(album = it) } ?: t }
                        // The "tidal-favorites" key matches both the snapshot id and
                        // createFavoritesTag, so the bundle's positions, snapshot and tag line up.
                        itemMapper.toTrack(source as Source.Tidal, trackToConvert, listOf(tag), listOf(PlaylistPosition(source, "tidal-favorites", entries)))
                    }
                    val favoritesSnapshot = TagSnapshot(
                        source = source, tagIdAtSource = "tidal-favorites",
                        items = favSnapshotItems,
                        platformVersionId = favoritesVersion
                    )
                    emit(SyncUpdate.Bundle(PlatformSnapshotBundle(favoritesSnapshot, tag, mappedFavorites)))
                }
            } catch (e: Exception) {
                // A favorites failure emits an Error and ends the flow, so no Success follows.
                if (e is kotlinx.coroutines.CancellationException) throw e
                Logger2.instance().error("TidalSyncProcessor", e) { "Failed to fetch Tidal favorites: ${e.message}" }
                emit(SyncUpdate.Error("Failed to fetch Tidal favorites: ${e.message}"))
                return@flow
            }
        }

        // Reached only when no step returned early, which means every playlist and favorites
        // bundle was emitted.
        emit(SyncUpdate.Success(emptyList()))
    }

    /**
     * The TIDAL track ids recorded in the [SourceKeyStore], or none without one.
     */
    override suspend fun listIdentifiers(): Set<String> = idIndex?.getSourceKeys(SourceType.Tidal) ?: emptySet()

    /**
     * Re-checks the tracks TIDAL reports as not streamable through [resolveIdentifiers].
     * Best-effort: a failed check is logged and doesn't fail the sync.
     */
    private suspend fun checkNonStreamable(tracks: List<TidalTrack>) {
        // Only an explicit false counts; a null streamable flag is not checked, and duplicate ids
        // are collapsed before the call.
        val ids = tracks.filter { it.streamable == false }.map(TidalTrack::id).distinct()
        if (ids.isEmpty()) return
        try {
            resolveIdentifiers(ids)
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            Logger2.instance().warn(tag = "TidalSyncProcessor") {
                "Couldn't check ${ids.size} TIDAL track(s) that don't stream: ${e.message}"
            }
        }
    }

    /**
     * Of [identifiers] (TIDAL track ids), the ones already in the index or confirmed by TIDAL.
     * Only ids missing from the index are probed; the confirmed ones are added to the index.
     */
    override suspend fun resolveIdentifiers(identifiers: Collection<String>): Set<String> {
        // Short-circuits before reading the index or calling Tidal.
        if (identifiers.isEmpty()) return emptySet()
        val index = listIdentifiers()
        // Without an idIndex the set read above is empty, so every id is probed.
        val probes = identifiers.filter { it !in index }
        // Example: identifiers [a, b, c] with index {a} probe [b, c]; if Tidal confirms only c,
        // the index gains c and the result is {a, c}.
        val alive = tidalApi.filterStreamable(probes)
        idIndex?.addSourceKeys(SourceType.Tidal, alive)
        // The result keeps the order of the input and holds each id once.
        return identifiers.filterTo(LinkedHashSet()) { it in index || it in alive }
    }

    /**
     * Unlike observeChanges, this always fetches fresh data and never uses a stored snapshot.
     */
    override suspend fun loadTagSnapshot(tagIdAtSource: String): TagSnapshot? {
        val source = loadSource()
        return try {
            when (tagIdAtSource) {
                "tidal-favorites" -> {
                    // The favorites version is read before the list itself, and both calls must
                    // succeed or the catch returns null.
                    val version = tidalApi.fetchFavoritesLastModifiedAt()
                    val favorites = tidalApi.getFavorites()
                    TagSnapshot(
                        source = source, tagIdAtSource = tagIdAtSource,
                        items = favorites.mapIndexed { position, it ->
                            SnapshotItem(it.track.id, position, it.addedAt)
                        },
                        platformVersionId = version
                    )
                }
                else -> {
                    // The playlist's lastModifiedAt is best-effort; a failed lookup leaves the
                    // version unset.
                    val playlist = runCatching { tidalApi.fetchPlaylist(tagIdAtSource) }.getOrNull()
                    // Unlike the playlist lookup above, a failure here reaches the catch and the
                    // whole snapshot comes back null.
                    val tracks = tidalApi.fetchPlaylistTracks(tagIdAtSource)
                    TagSnapshot(
                        source = source, tagIdAtSource = tagIdAtSource,
                        items = tracks.mapIndexed { position, it ->
                            SnapshotItem(it.track.id, position, it.addedAt, it.itemId)
                        },
                        platformVersionId = playlist?.lastModifiedAt
                    )
                }
            }
        } catch (e: Exception) {
            // Cancellation propagates; any other failure is logged and reported to the caller as a
            // null snapshot.
            if (e is kotlinx.coroutines.CancellationException) throw e
            Logger2.instance().error("TidalSyncProcessor", e) {
                "Failed to fetch Tidal tag snapshot tagIdAtSource=$tagIdAtSource: ${e.message}"
            }
            null
        }
    }

    /**
     * With no tag, applyOps can recognize favorites only by the literal id "tidal-favorites".
     */
    override suspend fun applyOpsForId(
        idAtSource: String,
        change: SyncChange,
        snapshot: TagSnapshot?
    ): String? = applyOps(idAtSource, change, snapshot, null)

    override suspend fun applyOpsForTag(
        tag: Tag,
        change: SyncChange,
        snapshot: TagSnapshot?
    ): String? {
        // Validation runs before any Tidal call, so a rejected change makes no change server-side.
        TagSyncValidator.validateTagOperation(tag, change)
        // The local tag id is passed as the platform id here; applyOps uses it as the lookup key
        // for a Create.
        return applyOps(tag.id, change, snapshot, tag)
    }

    /**
     * Applies a planned [SyncChange] to the Tidal target.
     * - Delete: delete the playlist server-side (never the favorites).
     * - Rename: not supported by the Tidal API v2; logged and skipped.
     * - Create: create a playlist named after the local tag, then add its tracks; returns the
     *   new playlist's id.
     * - Modification: one batched removal and one batched add, against the playlist or, for
     *   the favorites list, against the favorites.
     */
    private suspend fun applyOps(
        tagIdAtSource: String,
        change: SyncChange,
        snapshot: TagSnapshot?,
        tag: Tag?
    ): String? {
        val source = loadSource()
        // Only Modification and Create carry adds, and only Modification carries removes.
        val adds = when (change) {
            is SyncChange.Modification -> change.adds
            is SyncChange.Create -> change.adds
            else -> emptyList()
        }
        val removes = (change as? SyncChange.Modification)?.removes ?: emptyList()
        // Example: a Modification with no adds and no removes returns null here without calling
        // Tidal, while Delete, Create and Rename always go on.
        if (adds.isEmpty() && removes.isEmpty() && change !is SyncChange.Delete && change !is SyncChange.Create && change !is SyncChange.Rename) return null

        if (change is SyncChange.Delete) {
            val kind = tag?.platformListKind
            // Favorites are recognized by the tag's list kind, or, when no tag is given, by the
            // fixed favorites id.
            if (kind == PlatformListKinds.tidalFavorites || (tag == null && tagIdAtSource == "tidal-favorites")) {
                // The favorites list is never deleted.
            } else {
                try {
                    // A failed delete is logged and rethrown, so the caller sees the failure.
                    tidalApi.clearPlaylist(tagIdAtSource)
                } catch (e: Exception) {
                    if (e is kotlinx.coroutines.CancellationException) throw e
                    Logger2.instance().error("TidalSyncProcessor", e) { "Failed to delete Tidal playlist $tagIdAtSource: ${e.message}" }
                    throw e
                }
            }
            return null
        }
        if (change is SyncChange.Rename) {
            Logger2.instance().warn(tag = "TidalSyncProcessor") {
                "Tidal API does not support rename via v2; skipping rename for $tagIdAtSource"
            }
            return null
        }

        var resultTagIdAtSource = tagIdAtSource
        if (change is SyncChange.Create) {
            // The playlist is named after the repository's tag for this id; if the repository has
            // no such tag, nothing is created and null is returned.
            val createTag = applyTagOpsOn.getTag(tagIdAtSource, source) ?: return null
            try {
                val playlist = tidalApi.createPlaylist(title = createTag.name, description = null)
                resultTagIdAtSource = playlist.id
            } catch (e: Exception) {
                if (e is kotlinx.coroutines.CancellationException) throw e
                Logger2.instance().error("TidalSyncProcessor", e) { "Failed to create Tidal playlist for tagIdAtSource=$tagIdAtSource: ${e.message}" }
                throw e
            }
        }

        // Ids are kept with any duplicates here; each branch below collapses them where it needs
        // to.
        val idsToAdd = adds.map { it.idAtSource }
        // Playlist removals address entries by item id; removals without one are dropped.
        val itemsToRemove = removes
            .mapNotNull { remove -> remove.playlistItemIdAtSource?.let { TidalPlaylistItem(remove.idAtSource, it) } }
            .distinctBy { it.itemId }
        val kind = tag?.platformListKind
        // For a Create the id is the new playlist's, so the id check fails and only a favorites
        // list kind would route the change to favorites.
        val isFavorites = kind == PlatformListKinds.tidalFavorites || (tag == null && resultTagIdAtSource == "tidal-favorites")
        try {
            if (isFavorites) {
                if (idsToAdd.isNotEmpty()) tidalApi.removeTracks(idsToAdd.distinct())
                // Favorites removals go by track id, so blank ids are dropped and each id is sent
                // once.
                val idsToRemove = removes.map { it.idAtSource }.filter { it.isNotBlank() }.distinct()
                if (idsToRemove.isNotEmpty()) tidalApi.removeFavorites(idsToRemove)
            } else {
                if (itemsToRemove.isNotEmpty()) tidalApi.insertTracks(resultTagIdAtSource, itemsToRemove)
                // Tracks TIDAL accepted (not skipped) are recorded in the index.
                if (idsToAdd.isNotEmpty()) {
                    // Example: adding [x, y, x] with y reported as skipped records only x in the
                    // index.
                    val skipped = tidalApi.loadInChunks(resultTagIdAtSource, idsToAdd)
                    val skippedIds = skipped.map(TidalSkippedItem::trackId).toSet()
                    idIndex?.addSourceKeys(
                        SourceType.Tidal,
                        idsToAdd.filter { it !in skippedIds }.distinct()
                    )
                }
            }
        } catch (e: Exception) {
            Logger2.instance().error("TidalSyncProcessor", e) { "Failed to apply Tidal ops for tagIdAtSource=$tagIdAtSource: ${e.message}" }
            // For a Create, a failure while adding or removing tracks is logged and swallowed, so
            // the new playlist's id still returns; for other changes it is rethrown.
            if (e is kotlinx.coroutines.CancellationException || change !is SyncChange.Create) throw e
        }
        // Only a Create returns an id, the one Tidal assigned; every other change returns null.
        return if (change is SyncChange.Create) resultTagIdAtSource else null
    }

    /**
     * Builds the favorites tag from constants alone, so the cached fast path and the fetched path
     * produce the same tag for the same source.
     */
    private fun createFavoritesTag(source: Source): Tag = Tag(
        source = TagSource.Active(source = source, id = "tidal-favorites"),
        name = "Favorites",
        type = TagType.Playlist,
        null,
        platformListKind = PlatformListKinds.tidalFavorites
    )
}
