/*
 * Connects Spotify to the library sync as a SyncBackend, reading playlists and the Liked Songs
 * library and writing changes back to them. observeChanges reads each requested playlist, or
 * reuses its stored snapshot, and then the library. It emits progress, one bundle per list holding
 * a snapshot plus newly mapped tracks, and ends with either an error or a final Success.
 * applyOpsForId and applyOpsForTag route a SyncChange through applyTagChange, which handles
 * delete, rename or create first and then removes, moves and positioned adds, with Liked Songs
 * sent to the library calls. resolveIdentifiers and filterIdentifiers decide which track ids to
 * keep using api.suggest, ids persisted in checkpointStore, and a mutex-guarded in-memory map of
 * recently failed ids.
 */
package com.velnoro.p3.platform.spotify.mapper

import com.velnoro.djlibrary.domain.core.PlatformListKinds
import com.velnoro.djlibrary.domain.core.PlaylistPosition
import com.velnoro.djlibrary.domain.core.PositionEntry
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.SourcedTrack
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TagSource
import com.velnoro.djlibrary.domain.core.TagType
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.app.domain.sync.PlatformSnapshotBundle
import com.velnoro.app.domain.sync.PlaylistItemChange
import com.velnoro.app.domain.sync.SnapshotItem
import com.velnoro.app.domain.sync.SourceKeyStore
import com.velnoro.app.domain.sync.SourceResolver
import com.velnoro.app.domain.sync.SyncBackend
import com.velnoro.app.domain.sync.SyncChange
import com.velnoro.app.domain.sync.SyncUpdate
import com.velnoro.app.domain.sync.TagSnapshot
import com.velnoro.app.domain.sync.TagSnapshotStore
import com.velnoro.app.domain.sync.TagSyncValidator
import com.velnoro.app.domain.sync.createBundle
import com.velnoro.p3.domain.sync.enrichment.TrackKeyLookup
import com.velnoro.app.domain.sync.filterByPlatformVersion
import com.velnoro.network.UnauthorizedException
import com.velnoro.platform.spotify.api.SpotifyApi
import com.velnoro.p3.platform.spotify.cache.AlbumCache
import com.velnoro.p3.platform.spotify.models.SpotifyApiTrack
import com.velnoro.p3.platform.spotify.models.SpotifyIdentifiers
import com.velnoro.p3.platform.spotify.models.SpotifyLocalTrack
import com.velnoro.p3.platform.spotify.models.SpotifyPlaylists
import com.velnoro.p3.platform.spotify.models.SpotifyTrackItem
import kotlin.time.Clock
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Id and name of the Liked Songs pseudo-playlist.
private const val LIBRARY_CONTAINER_ID = "spotify-library"
private const val LIBRARY_CONTAINER_NAME = "Liked Songs"

/**
 * Reads and writes Spotify playlists for the sync engine; acceptsChanges is the track repository
 * used for stored tags and track lookups.
 */
class SpotifySource(
    private val acceptsChanges: TrackRepository,
    private val api: SpotifyApi,
    private val tagMapper: SpotifyTrackMapper,
    private val spotifyCache: AlbumCache,
    private val sourceConfig: SourceRepository,
    private val snapshotStore: TagSnapshotStore,
    // Track ids already known to resolve on Spotify.
    private val checkpointStore: SourceKeyStore? = null,
    private val clock: Clock = Clock.System
) : SyncBackend {
    override fun supportedTypes(): Set<SourceType> = setOf(SourceType.Spotify)
    override fun priority(): Float = 0.65f

    /**
     * Finds the Spotify Source entry in sourceConfig; loadSource fails when it finds none.
     */
    private val sourceLoader = SourceResolver(SourceType.Spotify, sourceConfig)

    // Created on first use.
    private val lazyClient = lazy { SpotifyAlbumEnricher(spotifyCache, tagMapper) }
    /**
     * Reading client forces the lazy, so the enricher is built on the first access from
     * syncSession.
     */
    private val client: SpotifyAlbumEnricher get() = lazyClient.value

    // Recently-checked unresolvable ids, with the time they were last checked.
    private val lastSyncTimes = mutableMapOf<String, Long>()
    /**
     * Guards lastSyncTimes, a plain mutable map that filterIdentifiers reads and writes from
     * suspending code.
     */
    private val syncMutex = Mutex()

    override fun syncSession(): TrackKeyLookup = client

    /**
     * Every read and write path starts here, so a missing Spotify source makes them throw
     * IllegalStateException.
     */
    override suspend fun loadSource(): Source {
        return sourceLoader.resolveSource()
            ?: throw IllegalStateException("No Spotify source instance found")
    }

    /**
     * Without a checkpointStore nothing counts as known, and every usable id goes to the
     * api.suggest check.
     */
    override suspend fun listIdentifiers(): Set<String> =
        checkpointStore?.getSourceKeys(SourceType.Spotify) ?: emptySet()

    /**
     * Ids not returned by api.suggest count as resolved and are stored. Example: shaped {A,B,C},
     * known {A}, suggest({B,C}) returns {C}, so resolved is {B} and the result is {A,B}.
     */
    override suspend fun resolveIdentifiers(identifiers: Collection<String>): Set<String> {
        val shaped = identifiers.filter(::isUsableId).toSet()
        if (shaped.isEmpty()) return emptySet()
        val known = listIdentifiers()
        // Only ids not already known are sent to api.suggest, which keeps repeat calls from
        // querying stored ids again.
        val resolved = (shaped - known).let { unchecked -> unchecked - api.suggest(unchecked) }
        // Remember what resolved, so it is not asked for again.
        checkpointStore?.addSourceKeys(SourceType.Spotify, resolved)
        return shaped.filter { it in known || it in resolved }.toSet()
    }

    /**
     * Returns the usable ids that are known, plus those resolved by a lookup when the unchecked
     * remainder is small enough. Ids that fail a lookup are skipped for six hours.
     */
    override suspend fun filterIdentifiers(identifiers: Set<String>): Set<String> {
        val shaped = identifiers.filter(::isUsableId).toSet()
        if (shaped.isEmpty()) return emptySet()
        val known = listIdentifiers()

        // Milliseconds since the epoch; the same value ages out old entries and stamps new
        // failures.
        val now = clock.now().toEpochMilliseconds()
        val ids = syncMutex.withLock {
            // Ids checked more than six hours ago are checked again.
            lastSyncTimes.entries.removeAll { (_, time) -> now - time > 21_600_000L }
            // Runs inside the lock, so the expiry sweep and the membership check see one
            // consistent map.
            shaped.filter { it !in known && !lastSyncTimes.containsKey(it) }
        }

        // Only a small batch of unchecked ids is looked up; otherwise only known ids are kept.
        val batch = ids.takeIf { it.isNotEmpty() && it.size <= 25 }
        return if (batch != null) {
            // The lookup runs outside the lock, so the mutex is never held across network calls.
            val resolved = resolveIdentifiers(batch)

            syncMutex.withLock {
                (batch - resolved).forEach { lastSyncTimes[it] = now }
            }

            if (resolved.isNotEmpty()) {
                SpotifyDefaults.getSettings().info("SpotifySyncProcessor") {
                    "Spotify no longer plays ${resolved.size} track(s) its read left out: $resolved"
                }
            }

            // Same rule as resolveIdentifiers' result: keep an id if it was already known or just
            // resolved.
            shaped.filter { it in known || it in resolved }.toSet()
        } else shaped.intersect(known)
    }

    /**
     * A null identifiers means a full read of all user playlists plus the library. Otherwise only
     * the listed playlist ids are read, and LIBRARY_CONTAINER_ID selects Liked Songs. The cast
     * throws if the resolved source is not Source.Spotify.
     */
    override fun observeChanges(identifiers: Set<String>?): Flow<SyncUpdate> = flow {
        val source = loadSource() as Source.Spotify
        emit(SyncUpdate.Progress("Fetching playlists from Spotify..."))

        val playlists = try {
            if (identifiers == null) {
                api.getUserPlaylists()
            } else {
                // The library id is removed before per-playlist fetches, and playlists for which
                // getPlaylist returns null are dropped.
                identifiers.filter { it != LIBRARY_CONTAINER_ID }
                    .takeIf { it.isNotEmpty() }
                    ?.mapNotNull { playlistId ->
                        api.getPlaylist(playlistId)
                    }
                    ?: emptyList()
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so that cancelling the collector is not reported as a sync
            // Error.
            if (e is kotlinx.coroutines.CancellationException) throw e

            SpotifyDefaults.getSettings().error("SpotifySyncProcessor", e) {
                "Failed to fetch Spotify playlists: ${e.message}"
            }

            // Unauthorized failures get their own update type; all other failures become a generic
            // Error.
            if (e is UnauthorizedException) {
                emit(SyncUpdate.Unauthorized("Unauthorized access to Spotify playlists"))
            } else {
                emit(SyncUpdate.Error("Failed to fetch Spotify playlists: ${e.message}"))
            }
            // The flow ends after the first failure, and no Success is emitted for a partial read.
            return@flow
        }

        SpotifyDefaults.getSettings().verbose("SpotifySyncProcessor") {
            "Fetched ${playlists.size} playlists from Spotify"
        }

        // The library counts as one more phase when it is part of the read.
        val includeLibrary = identifiers == null || identifiers.contains(LIBRARY_CONTAINER_ID)
        // Example: 3 playlists plus the library give playlistTotal 4; the library phase then
        // reports current = 3.
        val playlistTotal = playlists.size + if (includeLibrary) 1 else 0
        emit(SyncUpdate.Progress("Fetched ${playlists.size} playlists. Processing..."))
        if (playlistTotal > 0) emit(SyncUpdate.Progress("Fetching tracks for playlists...", 0, playlistTotal, playlistTotal))

        for ((index, playlist) in playlists.withIndex()) {
            emit(SyncUpdate.Progress(
                "Fetching tracks for playlist ${index + 1}/${playlists.size}: ${playlist.name}",
                current = index,
                total = playlistTotal))

            val tag = tagMapper.mapPlaylistTag(source, playlist)

            // On a full read, a stored snapshot is reused while its version and item count
            //  still match the playlist.
            if (identifiers == null) {
                // The snapshot is reused only on full reads, so a targeted read always fetches
                // tracks again.
                val snapshot = snapshotStore.fetchSnapshot(source, playlist.id)
                    ?.let { snapshot -> snapshot.filterByPlatformVersion(playlist.snapshotId) }
                    ?.takeIf { SpotifyPlaylists.matchesTrackTotal(playlist, it.items.size) }

                if (snapshot != null) {
                    SpotifyDefaults.getSettings().verbose("SpotifySyncProcessor") {
                        "Skipping unchanged Spotify playlist '${playlist.name}' (snapshot_id=${playlist.snapshotId})"
                    }
                    // A reused snapshot yields a bundle from createBundle without any track fetch
                    // or new track mapping.
                    emit(SyncUpdate.Bundle(createBundle(snapshot, tag)))
                    continue
                }
            }

            // A failure here stops the whole read, but bundles for earlier playlists have already
            // been emitted.
            val items = try {
                api.getPlaylistTracks(playlist.id)
            } catch (e: Exception) {
                if (e is kotlinx.coroutines.CancellationException) throw e

                SpotifyDefaults.getSettings().error("SpotifySyncProcessor", e) {
                    "Failed to fetch tracks for playlist ${playlist.name}: ${e.message}"
                }

                if (e is UnauthorizedException) {
                    emit(SyncUpdate.Unauthorized("Unauthorized access to playlist ${playlist.name}"))
                } else {
                    emit(SyncUpdate.Error("Failed to fetch tracks for playlist ${playlist.name}: ${e.message}"))
                }
                return@flow
            }

            SpotifyDefaults.getSettings().verbose("SpotifySyncProcessor") {
                "Playlist ${index + 1}/${playlists.size} '${playlist.name}': ${items.size} tracks"
            }

            emit(SyncUpdate.Bundle(buildPlaylistOps(source,
                id = playlist.id,
                tag = tag,
                items = items,
                name = playlist.name,
                snapshotId = SpotifyPlaylists.getSnapshotIdForTotal(playlist, items.size))))
        }

        if (includeLibrary) {
            emit(SyncUpdate.Progress(
                "Fetching library tracks...",
                current = playlists.size,
                total = playlistTotal))

            val items = try {
                api.getLibraryTracks()
            } catch (e: Exception) {
                if (e is kotlinx.coroutines.CancellationException) throw e

                SpotifyDefaults.getSettings().error("SpotifySyncProcessor", e) {
                    "Failed to fetch Spotify library tracks: ${e.message}"
                }

                if (e is UnauthorizedException) {
                    emit(SyncUpdate.Unauthorized("Unauthorized access to Spotify library"))
                } else {
                    emit(SyncUpdate.Error("Failed to fetch Spotify library tracks: ${e.message}"))
                }
                return@flow
            }

            SpotifyDefaults.getSettings().verbose("SpotifySyncProcessor") {
                "Fetched ${items.size} library (Liked Songs) tracks"
            }

            // An empty library is skipped on a full read but is still emitted when explicitly
            // requested, so an explicit request always yields a library bundle.
            if (items.isNotEmpty() || identifiers?.contains(LIBRARY_CONTAINER_ID) == true) {
                // Marked as the Liked Songs list, so writes to it go to the library.
                val libraryTag = Tag(TagSource.Active(source, LIBRARY_CONTAINER_ID),
                    LIBRARY_CONTAINER_NAME,
                    TagType.Playlist,
                    null,
                    platformListKind = PlatformListKinds.spotifyLikedSongs)

                // With no name and no version id, the library bundle carries nothing for a later
                // snapshot reuse check.
                emit(SyncUpdate.Bundle(buildPlaylistOps(source,
                    id = LIBRARY_CONTAINER_ID,
                    tag = libraryTag,
                    items = items,
                    name = null,
                    snapshotId = null)))
            }
        }

        if (playlistTotal > 0) {
            emit(SyncUpdate.Progress("Fetched all playlists", playlistTotal, playlistTotal))
        }

        // Reached only when every playlist and library phase succeeded.
        emit(SyncUpdate.Success(emptyList()))
    }

    /**
     * Reads the current track order of one playlist, or of the library for LIBRARY_CONTAINER_ID.
     * Returns null when the tracks cannot be fetched. A failed getPlaylist only leaves
     * platformVersionId null. loadSource runs outside the try, so its failure propagates.
     */
    override suspend fun loadTagSnapshot(tagIdAtSource: String): TagSnapshot? {
        val source = loadSource()

        return try {
            val playlist = if (tagIdAtSource == LIBRARY_CONTAINER_ID) null
                else runCatching { api.getPlaylist(tagIdAtSource) }.getOrNull()

            val items = if (tagIdAtSource == LIBRARY_CONTAINER_ID) {
                api.getLibraryTracks()
            } else {
                api.getPlaylistTracks(tagIdAtSource)
            }

            // Positions are indexes in fetch order, so duplicate tracks appear once per copy with
            // distinct positions.
            val snapshotItems = items.mapIndexed { index, item ->
                SnapshotItem(idAtSource = item.track.id, position = index, addedAt = item.added_at)
            }
            TagSnapshot(source = source,
                tagIdAtSource = tagIdAtSource,
                items = snapshotItems,
                platformVersionId = playlist?.let { SpotifyPlaylists.getSnapshotIdForTotal(it, snapshotItems.size) })
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e

            SpotifyDefaults.getSettings().error("SpotifySyncProcessor", e) {
                "Failed to fetch Spotify tag snapshot tagIdAtSource=$tagIdAtSource: ${e.message}"
            }
            null
        }
    }

    /**
     * With tag = null, applyTagChange treats the id LIBRARY_CONTAINER_ID as Liked Songs.
     */
    override suspend fun applyOpsForId(
        tagIdAtSource: String,
        changes: SyncChange,
        snapshot: TagSnapshot?
    ): String? {
        // No Tag context here, so the liked-songs container is identified by its id alone.
        return applyTagChange(tagIdAtSource, changes, snapshot, tag = null)
    }

    override suspend fun applyOpsForTag(
        tag: Tag,
        changes: SyncChange,
        snapshot: TagSnapshot?
    ): String? {
        // Validation runs before any API call, so a rejected operation leaves Spotify untouched.
        TagSyncValidator.validateTagOperation(
            tag,
            changes
        )
        return applyTagChange(tag.id, changes, snapshot, tag = tag)
    }

    /** Returns the id of the created playlist for a create, otherwise null. */
    private suspend fun applyTagChange(
        tagIdAtSource: String,
        change: SyncChange,
        snapshot: TagSnapshot?,
        tag: Tag?
    ): String? {
        val source = loadSource()
        // Only Modification and Create carry adds; removes and moves come only from a
        // Modification.
        val adds = (change as? SyncChange.Modification)?.adds ?: (change as? SyncChange.Create)?.adds ?: emptyList()
        val removes = (change as? SyncChange.Modification)?.removes ?: emptyList()
        val moves = (change as? SyncChange.Modification)?.moves ?: emptyList()

        // A Modification with no adds, removes or moves returns null without any API call.
        if (adds.isEmpty() && removes.isEmpty() && moves.isEmpty() && change !is SyncChange.Delete && change !is SyncChange.Create && change !is SyncChange.Rename) return null

        if (change is SyncChange.Delete) {
            try {
                // Delete unfollows the playlist; failures are logged and rethrown to the caller.
                api.unfollowPlaylist(tagIdAtSource)
            } catch (e: Exception) {
                if (e is kotlinx.coroutines.CancellationException) throw e

                SpotifyDefaults.getSettings().error("SpotifySyncProcessor", e) {
                    "Failed to unfollow Spotify playlist $tagIdAtSource: ${e.message}"
                }
                throw e
            }
            return null
        }

        if (change is SyncChange.Rename) {
            try {
                // Rename only changes the playlist name and performs no track writes.
                api.changePlaylistDetails(tagIdAtSource, name = change.newName)
            } catch (e: Exception) {
                if (e is kotlinx.coroutines.CancellationException) throw e

                SpotifyDefaults.getSettings().error("SpotifySyncProcessor", e) {
                    "Failed to rename Spotify playlist $tagIdAtSource: ${e.message}"
                }
                throw e
            }
            return null
        }

        // The playlist written to; a create switches it to the new playlist.
        var playlistId = tagIdAtSource

        if (change is SyncChange.Create) {
            // The new playlist is named after the stored tag; if no tag is stored, nothing is
            // created and null is returned.
            val createdTag = acceptsChanges.getTag(tagIdAtSource, source) ?: return null
            try {
                playlistId = api.createPlaylist(createdTag.name, null, false, false).id
            } catch (e: Exception) {
                if (e is kotlinx.coroutines.CancellationException) throw e

                SpotifyDefaults.getSettings().error("SpotifySyncProcessor", e) {
                    "Failed to create Spotify playlist for tagIdAtSource=$tagIdAtSource: ${e.message}"
                }
                throw e
            }
        }

        // A passed snapshot is preferred. Otherwise one is fetched only when removes or moves need
        // current positions, and a failed fetch leaves it null.
        val currentSnapshot = snapshot ?: if (moves.isNotEmpty() || removes.isNotEmpty()) {
            try {
                loadTagSnapshot(tagIdAtSource)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
        } else null

        // Duplicate remove entries collapse to one id here; how many copies to keep is counted
        // later from the full removes list.
        val removeIds = removes.map { it.idAtSource }.filter { it.isNotEmpty() }.distinct()
        val trackRemoveIds = removeIds.filter { isSpotifyTrackId(it) }

        // Local files can only be removed by position.
        val localRemoveIds = removeIds.filter(SpotifyIdentifiers::isLocalUri)
        val trackAdds = adds.filter { isSpotifyTrackId(it.idAtSource) }
        // Local-file adds are only counted for the warning and never sent.
        val localAdds = adds.count { SpotifyIdentifiers.isLocalUri(it.idAtSource) }

        if (localAdds > 0) {
            SpotifyDefaults.getSettings().warn("SpotifySyncProcessor") {
                "Skipping $localAdds Spotify local-file add(s); the Web API cannot add spotify:local URIs"
            }
        }

        // Ids that are neither Spotify track ids nor local files are not written.
        val selfHeal = (adds.map { it.idAtSource } + removeIds)
            .filter { it.isNotEmpty() && !isSpotifyTrackId(it) && !SpotifyIdentifiers.isLocalUri(it) }
            .distinct()

        if (selfHeal.isNotEmpty()) {
            SpotifyDefaults.getSettings().debug("SpotifySyncProcessor") {
                "Leaving ids that aren't Spotify track ids out of the write to $tagIdAtSource: $selfHeal"
            }
        }

        try {
            // The Liked Songs list is written through the saved-tracks calls of the library.
            val isLikedSongs = tag?.platformListKind == PlatformListKinds.spotifyLikedSongs
                || (tag == null && playlistId == LIBRARY_CONTAINER_ID)
            if (isLikedSongs) {
                val addIds = trackAdds.map { it.idAtSource }.distinct()

                if (addIds.isNotEmpty()) api.addTracksToLibrary(addIds)
                if (trackRemoveIds.isNotEmpty()) api.removeTracksFromLibrary(trackRemoveIds)
                return if (change is SyncChange.Create) playlistId else null
            }

            // The playlist's track ids as the writes below leave them.
            val currentIds = currentSnapshot?.items?.map { it.idAtSource }?.toMutableList()

            if (localRemoveIds.isNotEmpty()) {
                val sid = currentSnapshot?.platformVersionId
                val indices = currentSnapshot?.items?.mapIndexedNotNull { index, item ->
                    index.takeIf { item.idAtSource in localRemoveIds }
                } ?: emptyList()

                // Positional removal needs both the snapshot's version id and at least one
                // matching index.
                if (sid.isNullOrBlank() || indices.isEmpty()) {
                    SpotifyDefaults.getSettings().warn("SpotifySyncProcessor") {
                        "Cannot remove Spotify local files from $playlistId without snapshot_id and positions"
                    }
                } else {
                    api.removeTracksByPosition(playlistId, indices, sid)
                    currentIds?.removeAll { it in localRemoveIds }
                }
            }

            // Removing by id drops every copy of a track, so copies that should stay are added back.
            if (trackRemoveIds.isNotEmpty()) {
                // Example: the snapshot has X three times and one X is removed, so present is 3,
                // removed is 1, and keptCopies maps X to 2. All three copies are removed by URI,
                // then two are added back.
                val keptCopies = if (currentSnapshot != null) {
                    countSnapshotDiffs(removes, currentSnapshot).filterKeys { it in trackRemoveIds }
                } else emptyMap()

                api.removeTracksByUri(playlistId, trackRemoveIds)
                currentIds?.removeAll { it in trackRemoveIds }

                for ((id, copies) in keptCopies) {
                    if (copies > 0) {
                        val readded = List(copies) { id }
                        api.addTracksToPlaylist(playlistId, readded)
                        // The re-added copies are sent without a position, and the local list
                        // mirrors them at its end.
                        currentIds?.addAll(readded)
                    }
                }
            }

            // Each move updates currentIds afterwards, so later moves compute their indexes
            // against the already reordered list.
            if (moves.isNotEmpty() && currentIds != null) {
                for (move in moves) {
                    var occurrence = 0
                    // The && short-circuit increments occurrence only on matching ids, so
                    // idOccurrence selects the nth copy, counting from 0.
                    val from = currentIds.indexOfFirst { it == move.idAtSource && occurrence++ == move.idOccurrence }
                    if (from == -1) continue

                    val updatedList = currentIds.toMutableList().apply { removeAt(from) }

                    // The anchor is found by its occurrence; without one the track goes to the end.
                    val anchor = move.beforeIdAtSource
                    val toIndex = if (anchor != null) {
                        var anchorOccurrence = 0
                        updatedList.indexOfFirst { it == anchor && anchorOccurrence++ == move.beforeIdOccurrence }
                            .takeIf { it >= 0 } ?: updatedList.size
                    } else updatedList.size

                    // Example: [A,B,C,D] moving A before D gives from 0 and toIndex 2 in [B,C,D].
                    // insertBefore becomes 3 because the API index refers to the list before
                    // removal, and the result is [B,C,A,D]. Moving A before B gives toIndex 0,
                    // equal to from, so no call is made.
                    if (toIndex != from) {
                        api.reorderPlaylistItems(playlistId,
                            rangeStart = from,
                            insertBefore = if (toIndex >= from) toIndex + 1 else toIndex,
                            rangeLength = 1)

                        // Waits 100 ms after each reorder call before the next move is computed
                        // and sent.
                        delay(100)

                        updatedList.add(toIndex, currentIds[from])
                        currentIds.clear()
                        currentIds.addAll(updatedList)
                    }
                }
            }

            // Adds are planned against the list left after removes and moves, so their anchor
            // indexes match the playlist's current order.
            for (run in planAddRuns(trackAdds, currentIds)) {
                api.addTracksToPlaylist(playlistId, run.trackIds, run.position)
            }
        } catch (e: Exception) {
            SpotifyDefaults.getSettings().error("SpotifySyncProcessor", e) {
                "Failed to apply Spotify ops for tagIdAtSource=$tagIdAtSource: ${e.message}"
            }
            // A created playlist is still reported when the later writes fail.
            if (e is kotlinx.coroutines.CancellationException || change !is SyncChange.Create) throw e
        }

        return if (change is SyncChange.Create) playlistId else null
    }

    /**
     * Position null means the run is appended to the end of the list.
     */
    private data class PlannedAddRun(val position: Int?, val trackIds: List<String>)

    /**
     * Groups the adds into runs of consecutive insert positions, each sent as one add request.
     * A run with a null position goes to the end of the list. Without a known track list,
     * all adds go to the end in one run. [initialIds] is updated with the planned inserts.
     */
    private fun planAddRuns(
        adds: List<PlaylistItemChange.Add>,
        initialIds: MutableList<String>?
    ): List<PlannedAddRun> {
        /**
         * Example: ids [A,B] with adds X before B and Y before B. X lands at 1 and starts a run;
         * ids become [A,X,B]. Y's anchor B is now at 2, which equals 1 + 1, so Y joins the run,
         * giving one run at position 1 with [X,Y].
         */
        if (adds.isEmpty()) return emptyList()

        val currentIds = initialIds ?: return listOf(PlannedAddRun(null, adds.map { it.idAtSource }))

        val runs = mutableListOf<PlannedAddRun>()
        val pending = mutableListOf<String>()
        var runStart = -1
        var runAtEnd = false

        /**
         * A run whose start lies at or past the list end is emitted with a null position.
         */
        fun flush() {
            if (pending.isEmpty()) return

            runs.add(PlannedAddRun(runStart.takeIf { !runAtEnd }, pending.toList()))
            pending.clear()
        }

        /**
         * Adds are processed in order, and each planned insert shifts later anchors, so reordering
         * the adds changes the runs.
         */
        for (add in adds) {
            val position = add.findInsertIndex(currentIds)

            // A new run starts unless this add lands right after the current one.
            if (pending.isEmpty() || position != runStart + pending.size) {
                flush()
                runStart = position
                // The end-of-list flag is fixed when a run starts, against the list size at that
                // moment.
                runAtEnd = position >= currentIds.size
            }
            pending.add(add.idAtSource)
            currentIds.add(position, add.idAtSource)
        }

        flush()
        return runs
    }

    // Index of the add's anchor, found by its occurrence, or the end of the list when
    //  there is no anchor or it is not in the list.
    private fun PlaylistItemChange.Add.findInsertIndex(ids: List<String>): Int {
        // Same occurrence matching as moves: the beforeIdOccurrence-th copy of the anchor,
        // counting from 0.
        val anchor = beforeIdAtSource ?: return ids.size
        var occurrence = 0
        val index = ids.indexOfFirst { it == anchor && occurrence++ == beforeIdOccurrence }
        return if (index == -1) ids.size else index
    }

    /**
     * For each removed track id, how many of its copies in [snapshot] should remain
     * once the removes are applied. Ids with none left are not included.
     */
    private fun countSnapshotDiffs(
        removes: List<PlaylistItemChange.Remove>,
        snapshot: TagSnapshot
    ): Map<String, Int> {
        // Copies are counted per id over the whole snapshot, and removes are counted per entry, so
        // duplicates in either count once per copy.
        val present = snapshot.items.groupingBy { it.idAtSource }.eachCount()
        val removed = removes
            .filter { it.idAtSource.isNotEmpty() }
            .groupingBy { it.idAtSource }
            .eachCount()

        val remainingCopies = mutableMapOf<String, Int>()
        for ((id, deleted) in removed) {
            // An id removed more often than it appears gives a negative remainder and is left out.
            val remaining = (present[id] ?: 0) - deleted
            if (remaining > 0) remainingCopies[id] = remaining
        }
        return remainingCopies
    }

    /**
     * Builds the bundle for one fetched list: a snapshot of every item, plus SourcedTracks for
     * tracks not yet stored for this source. Each new track is tagged with the list's tag and
     * carries all its positions in the list.
     */
    private suspend fun buildPlaylistOps(
        source: Source.Spotify,
        id: String,
        tag: Tag,
        items: List<SpotifyTrackItem>,
        name: String?,
        snapshotId: String?
    ): PlatformSnapshotBundle {
        val entriesById = mutableMapOf<String, MutableList<PositionEntry>>()

        val snapshotItems = items.mapIndexed { index, item ->
            val idAtSource = item.track.id
            // A track present several times collects one PositionEntry per copy under its id.
            entriesById.getOrPut(idAtSource) { mutableListOf() }.add(PositionEntry(trackIdAtSource = idAtSource,
                position = index,
                addedAt = item.added_at))
            SnapshotItem(idAtSource = idAtSource, position = index, addedAt = item.added_at)
        }

        // Tracks already stored for this source are not mapped again.
        val globalSources = acceptsChanges.findTrackIdsBySource(source, entriesById.keys)
        val sourcedTracks = mutableSetOf<SourcedTrack>()

        items.forEach { item ->
            val track = item.track
            // Already stored tracks get no SourcedTrack, so their positions from this read appear
            // only in the snapshot.
            if (track.id in globalSources) return@forEach

            val positions = entriesById[track.id] ?: emptyList()
            // The when covers both track kinds the items can hold; API tracks are mapped with no
            // album.
            sourcedTracks.add(when (track) {
                is SpotifyApiTrack -> tagMapper.mapAlbumTrack(source = source,
                    track = track,
                    album = null,
                    tags = listOf(tag),
                    positions = listOf(PlaylistPosition(playlistTagSource = source, playlistTagId = id, positions = positions)))

                is SpotifyLocalTrack -> tagMapper.mapLocalTrack(source = source,
                    track = track,
                    tags = listOf(tag),
                    positions = listOf(PlaylistPosition(playlistTagSource = source, playlistTagId = id, positions = positions)))
            })
        }

        // tagName and platformVersionId are null for the library, as passed by observeChanges.
        val snapshot = TagSnapshot(source = source,
            tagIdAtSource = id,
            items = snapshotItems,
            tagName = name,
            platformVersionId = snapshotId)

        return PlatformSnapshotBundle(snapshot = snapshot, pendingTag = tag, pendingTracks = sourcedTracks)
    }

    /**
     * Blank ids, ids starting with "~" and local-file URIs are never used in identifier checks.
     */
    private fun isUsableId(id: String): Boolean =
        id.isNotBlank() && !id.startsWith("~") && !SpotifyIdentifiers.isLocalUri(id)

    // A Spotify track id is 22 base-62 characters.
    private fun isSpotifyTrackId(id: String): Boolean =
        id.length == 22 && id.all { it in '0'..'9' || it in 'a'..'z' || it in 'A'..'Z' }
}
