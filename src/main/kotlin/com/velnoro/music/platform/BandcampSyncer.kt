/*
 * Syncs a Bandcamp account's collection, wishlist and playlists into the local library as a flow
 * of sync updates. Connection details live in preferences (username, fan id, cookie, identity),
 * and the signed-in session lives in the full-access manager. syncFlow loads the tracks already
 * stored for the Bandcamp source and indexes them by release key in TrackIndex. It then fetches
 * collection and wishlist releases and passes each one through a SyncRecorder, which either reuses
 * local tracks or imports them, numbers them per list and emits one bundle per list. Playlists are
 * read only when signed in. Each run resets forceRefresh and cachedWishlistKeys, syncPlaylists
 * sets them, and loadIdentifiers later reads them.
 */
package com.velnoro.music.platform

import arrow.core.Either
import arrow.core.getOrElse
import arrow.core.left
import arrow.core.right
import com.velnoro.p3.api.keychain.KeychainPlatform
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.djlibrary.domain.core.Metadata
import com.velnoro.djlibrary.domain.core.PlatformListKind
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
import com.velnoro.djlibrary.domain.core.bandcampPlaylistUrl
import com.velnoro.app.domain.sync.PlatformSnapshotBundle
import com.velnoro.app.domain.sync.SnapshotItem
import com.velnoro.app.domain.sync.SourceResolver2
import com.velnoro.app.domain.sync.SyncBackend
import com.velnoro.app.domain.sync.SyncChange
import com.velnoro.app.domain.sync.SyncUpdate
import com.velnoro.app.domain.sync.TagSnapshot
import com.velnoro.network.isTransientNetworkError
import com.velnoro.app.platform.keychain.KeychainLocalState
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.platform.subsonic.SubsonicAlbumSummary
import com.velnoro.p3.platform.subsonic.SubsonicSong
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Instant

@Suppress("TooManyFunctions", "LongParameterList")
internal class BandcampSyncer(
    private val bandcampSource: BandcampSource,
    private val releaseImporter: BandcampReleaseImporter,
    private val fullAccess: BandcampFullAccessManager,
    private val preferences: PreferencesRepository,
    private val trackRepository: TrackRepository,
    private val sourceRepository: SourceRepository,
) : SyncBackend {
    override fun supportedTypes(): Set<SourceType> = setOf(SourceType.Bandcamp)

    /**
     * Resolves the single Bandcamp Source. loadSource turns a missing source into an
     * IllegalStateException, while collectionTagIds treats it as "no tags".
     */
    private val sourceResolver = SourceResolver2(SourceType.Bandcamp, sourceRepository)

    /**
     * In syncFlow this is called before the try block, so a missing source surfaces as an
     * exception from the flow rather than as a SyncUpdate.Error.
     */
    override suspend fun loadSource(): Source = sourceResolver.resolveSource() ?: error("No Bandcamp source instance found")

    fun getBandcampUsername(): String? = preferences.getBandcampUsername()

    /**
     * Looks up the fan id for the username and checks it against the signed-in collection. On
     * DifferentAccounts it returns Left(AccountMismatchException) and leaves preferences
     * untouched. Otherwise it stores username and fan id, clears the Bandcamp keychain local state
     * and returns Right(fanId). Cancellation is rethrown so coroutine cancellation is not reported
     * as a failed connect.
     */
    suspend fun connect(username: String): Either<Exception, Long> =
        try {
            val fanId = bandcampSource.fetchFanId(username)
            if (fullAccess.checkCollection(fanId) is AccountCheck.DifferentAccounts) {
                AccountMismatchException().left()
            } else {
                preferences.setBandcampUsername(username)
                preferences.setBandcampFanId(fanId)
                KeychainLocalState(preferences).clear(KeychainPlatform.Bandcamp)
                fanId.right()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other failure, including from fetchFanId, becomes Left and stores nothing.
            e.left()
        }

    /**
     * Clears the three stored Bandcamp preferences and the keychain local state. The full-access
     * manager's own connection state is not touched here.
     */
    fun disconnect() {
        preferences.setBandcampFanId(null)
        preferences.setBandcampUsername(null)
        preferences.setBandcampCookie(null)
        KeychainLocalState(preferences).clear(KeychainPlatform.Bandcamp)
    }

    // While playlists can be listed, only the playlists that failed to load are added;
    // otherwise every locally known Bandcamp playlist tag is kept.
    override suspend fun loadIdentifiers(): Set<String> {
        // The configured sync lists, passed through `available` with whether a fan id is currently
        // stored.
        val selected = preferences.getBandcampSyncLists().available(preferences.getBandcampFanId() != null)
        // True only when signed in and the latest run fetched the playlist summaries (a failed
        // fetch sets forceRefresh). Example: summaries loaded for p1 and p2 and only p2 failed, so
        // the result is selected + {"p2"}. If the summary fetch failed instead, every stored
        // playlist tag id is added.
        val whole =
            fullAccess.currentAccountState is ConnectionState.Connected &&
                !forceRefresh
        val collection = if (whole) cachedWishlistKeys else collectionTagIds()

        return selected + collection
    }

    /**
     * Ids of every stored tag whose source is the resolved Bandcamp source and whose list kind is
     * bandcampPlaylist. A failed getAllTags is treated as no tags.
     */
    private suspend fun collectionTagIds(): Set<String> {
        val source = sourceResolver.resolveSource() ?: return emptySet()
        return (
            trackRepository.getAllTags().getOrNull()
                ?: emptyList()
        ).filter {
            it.source.source == source && it.platformListKind == PlatformListKinds.bandcampPlaylist
        }.mapTo(mutableSetOf()) { it.id }
    }

    /**
     * Set to true by syncPlaylists when the playlist summaries could not be fetched; cleared at
     * the start of each sync run.
     */
    @Volatile private var forceRefresh = false

    /**
     * Ids of playlists whose getPlaylist returned null in the latest run. It is emptied at run
     * start and grown one id at a time in syncPlaylists.
     */
    @Volatile private var cachedWishlistKeys: Set<String> = emptySet()

    /**
     * A null filter selects every configured list; paging runs to the end because filtered is
     * false.
     */
    override fun observeChanges(filterTagIds: Set<String>?): Flow<SyncUpdate> = syncFlow(filterTagIds, filtered = false)

    override fun observeFiltered(selectedTagIds: Set<String>): Flow<SyncUpdate> = syncFlow(selectedTagIds, filtered = true)

    // One flow backs both observeChanges and observeFiltered; `filtered` lets
    // collection paging stop at releases already known locally and adds locally
    // owned releases when hiding owned items from the wishlist.
    @Suppress("CyclomaticComplexMethod", "LoopWithTooManyJumpStatements", "NestedBlockDepth")
    private fun syncFlow(
        filterTagIds: Set<String>?,
        filtered: Boolean,
    ): Flow<SyncUpdate> =
        flow {
            // Both fields are reset when the flow is collected, not when it is created, so
            // loadIdentifiers always reflects the most recently started run.
            forceRefresh = false
            cachedWishlistKeys = emptySet()

            val source = loadSource()
            val fanId = preferences.getBandcampFanId()
            val loggedIn = fullAccess.currentAccountState is ConnectionState.Connected

            // Either a stored fan id (public profile) or a signed-in session is enough to sync;
            // with neither, the flow emits one Error and ends.
            if (fanId == null && !loggedIn) {
                emit(SyncUpdate.Error("Not logged into Bandcamp"))
                return@flow
            }

            val lists = preferences.getBandcampSyncLists()
            val selected = lists.select(filterTagIds)
            // The wishlist is read only through the fan id, so without one "Wishlist" is dropped
            // even if selected.
            val kinds =
                if (fanId != null) selected else selected - "Wishlist"

            try {
                emit(SyncUpdate.Progress("Loading existing Bandcamp tracks..."))
                val tracks =
                    trackRepository.getAllTracksBySource(source).getOrElse { emptyList() }
                // Built once and shared by collection paging (to stop early) and by the recorder
                // (to reuse local tracks).
                val tracksByKey =
                    TrackIndex(tracks, source)

                val collected =
                    if (kinds.contains("Collection")) {
                        // In filtered mode the index lets paging stop at the first page that
                        // contains a known release. Passing null makes it page through everything.
                        fetchCollectionSummaries(fanId, loggedIn, if (filtered) tracksByKey else null) {
                            emit(SyncUpdate.Progress(it))
                        }
                    } else {
                        emptyList()
                    }

                val summaries =
                    if (kinds.contains("Wishlist") && fanId != null) {
                        // Empty when owned items are not hidden. Reuses `collected` when the
                        // collection is synced anyway, and only otherwise fetches the collection a
                        // second time, just for filtering.
                        val owned =
                            if (!lists.hideOwnedInWishlist()) {
                                emptyList()
                            } else if (kinds.contains("Collection")) {
                                collected
                            } else {
                                fetchCollectionSummaries(fanId, loggedIn, if (filtered) tracksByKey else null) {
                                    emit(SyncUpdate.Progress(it))
                                }
                            }
                        val ownedKeys = owned.mapTo(LinkedHashSet()) { it.key }
                        // Filtered paging may stop early and miss older purchases, so the
                        // bandcamp_release values of locally Collection-tagged tracks are added.
                        // These are the same key form TrackIndex files releases under.
                        if (filtered && lists.hideOwnedInWishlist()) {
                            ownedKeys.addAll(tracksByKey.collectionKeys())
                        }
                        emit(SyncUpdate.Progress("Fetching Bandcamp wishlist..."))
                        val response = bandcampSource.fetchWishlist(fanId)
                        val wishlist =
                            mergeItems(response.tralbums.orEmpty(), bandcampIdentity(), fanId) {
                                it.wishlist
                            }
                        // The wishlist is merged with no purchase list, then every release whose
                        // key is owned is dropped.
                        AlbumMerger.mergeAlbums(wishlist, null).filter { it.key !in ownedKeys }
                    } else {
                        emptyList()
                    }

                val recorder =
                    SyncRecorder(source as Source.Bandcamp, tracksByKey)
                // Example: 23 collection and 7 wishlist releases give total 30, and progress is
                // emitted at items 10, 20 and 30.
                val total = collected.size + summaries.size
                var totalProcessed = 0
                // Collection is always processed before Wishlist, and the recorder's failure count
                // is shared across both lists.
                for (kind in listOf("Collection", "Wishlist").filter { it in kinds }) {
                    val items = if (kind == "Collection") collected else summaries
                    for (summary in items) {
                        totalProcessed += 1
                        if (totalProcessed % 10 == 0) {
                            emit(SyncUpdate.Progress("Processing item $totalProcessed/$total", totalProcessed, total))
                        }
                        val imported = recorder.fetchAndRecord(summary, kind)
                        if (imported.isNotEmpty()) emit(SyncUpdate.Tracks(imported))
                    }
                    // Collection always gets its locally tagged tracks added. Wishlist gets them
                    // only when at least one release, in either list, had to fall back, so a run
                    // with no fallbacks reports exactly the wishlist that was fetched.
                    if (kind == "Collection" || recorder.count() > 0) recorder.markFetched(kind)
                    emit(SyncUpdate.Bundle(recorder.bundleFor(kind)))
                }

                // count() is the cumulative number of releases that fell back to local data in
                // this run.
                if (recorder.count() > 0) {
                    Logger2.get().warn("BandcampSyncProcessor") {
                        "Bandcamp sync could not fetch details for ${recorder.count()}/$total" +
                            " releases; they will be retried on the next sync"
                    }
                }

                // Uses the same recorder, so tracks already recorded under Collection can be
                // re-tagged for playlists instead of rebuilt.
                if (loggedIn) {
                    syncPlaylists(recorder, filterTagIds, { emit(SyncUpdate.Progress(it)) }) {
                        emit(SyncUpdate.Bundle(it))
                    }
                }

                // Success carries no tracks because they have already gone out as Tracks and
                // Bundle updates.
                emit(SyncUpdate.Success(emptyList()))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Logger2.get().error("BandcampSyncProcessor", e) { "Bandcamp sync failed: ${e.message}" }
                emit(SyncUpdate.Error("Sync failed: ${e.message}"))
            }
        }

    private fun bandcampIdentity(): BandcampPrivateItems? =
        BandcampPrivateItems.parseOrNull(preferences.getBandcampIdentity())

    /**
     * With a fan id, the public collection is fetched. When signed in, the purchase list is also
     * fetched if there is no fan id or purchase sync is enabled. A failed purchase fetch is
     * rethrown only when there is no public collection to fall back on. If both lists exist and
     * look like different accounts, the purchases are discarded, so the public profile wins.
     */
    private suspend fun fetchCollectionSummaries(
        fanId: Long?,
        loggedIn: Boolean,
        tracksByKey: TrackIndex?,
        progress: suspend (String) -> Unit,
    ): List<BandcampRelease> {
        val collection =
            if (fanId != null) {
                progress("Fetching Bandcamp collection...")
                mergeItems(fetchAllTralbums(fanId, tracksByKey), bandcampIdentity(), fanId) {
                    it.items
                }
            } else {
                null
            }
        var purchases: List<SubsonicAlbumSummary>? = null
        if (loggedIn && (fanId == null || preferences.syncBandcampPurchases())) {
            progress("Fetching your Bandcamp purchases...")
            purchases =
                try {
                    fullAccess.getAlbumSummaries()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    if (collection == null) throw e
                    Logger2.get().warn("BandcampSyncProcessor") {
                        "Subsonic collection unavailable, using the public profile: ${e::class.simpleName}"
                    }
                    null
                }
        }
        if (collection != null && purchases != null) {
            val check = CollectionMatcher.compareWithCollection(collection, purchases)
            if (check is AccountCheck.DifferentAccounts) {
                Logger2.get().warn("BandcampSyncProcessor") {
                    "Bandcamp username and Subsonic sign-in look like different accounts ($check); using the public profile"
                }
                purchases = null
            }
        }
        return AlbumMerger.mergeAlbums(collection, purchases)
    }

    /**
     * A first response under 500 items is returned as is. Otherwise pages are requested with a
     * limit of 10000; if paging fails, the first response is kept.
     */
    private suspend fun fetchAllTralbums(
        fanId: Long,
        tracksByKey: TrackIndex?,
    ): List<Tralbum> {
        val listed = bandcampSource.fetchCollection(fanId).tralbums.orEmpty()
        // A first response of 500 or more releases may continue past that point; page for the rest.
        if (listed.size < 500) return listed
        // Always false when no index was passed, so unfiltered syncs never stop early.
        val stopAtKnown: (List<Tralbum>) -> Boolean = { page ->
            tracksByKey != null &&
                page.any { tracksByKey.containsKey(ReleaseKeys.buildKey(it.tralbumType, it.tralbumId)) }
        }
        val paged =
            try {
                bandcampSource.fetchCollectionPages(fanId, 10000, stopAtKnown).tralbums.orEmpty()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Logger2.get().warn("BandcampSyncProcessor") {
                    "Bandcamp collection past 500 releases unavailable: ${e::class.simpleName}"
                }
                return listed
            }
        // Items from the first response keep their order and win on duplicates. Example: 500
        // listed and 620 paged with 500 overlapping item ids give 120 more, so 620 in total.
        val seen = listed.mapTo(LinkedHashSet()) { it.itemId }
        val more = paged.filter { seen.add(it.itemId) }
        Logger2.get().info("BandcampSyncProcessor") {
            "Bandcamp collection: ${listed.size} listed, ${more.size} more from paging"
        }
        return listed + more
    }

    /**
     * A failed summary fetch sets forceRefresh and returns without emitting any playlist bundle,
     * and a null summary list counts as empty. Exceptions from getPlaylist are not caught here and
     * reach syncFlow's catch.
     */
    private suspend fun syncPlaylists(
        recorder: SyncRecorder,
        filterTagIds: Set<String>?,
        progress: suspend (String) -> Unit,
        emitBundle: suspend (PlatformSnapshotBundle) -> Unit,
    ) {
        progress("Fetching Bandcamp playlists...")
        val summaries =
            try {
                fullAccess.getPlaylistSummaries() ?: emptyList()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Logger2.get().warn("BandcampSyncProcessor") {
                    "Bandcamp playlists unavailable: ${e::class.simpleName}"
                }
                forceRefresh = true
                return
            }
        val username = preferences.getBandcampUsername()
        for (summary in summaries.filter { filterTagIds == null || filterTagIds.contains(it.id) }) {
            val playlist = fullAccess.getPlaylist(summary.id)
            if (playlist == null) {
                // Playlists that could not be loaded are still reported by loadIdentifiers.
                cachedWishlistKeys = cachedWishlistKeys + summary.id
                continue
            }
            // Name falls back from the playlist's name to the summary's name to the id. The URL is
            // built only when a username is stored.
            val name = playlist.name ?: summary.name ?: summary.id
            emitBundle(
                recorder.playlistBundle(
                    summary.id,
                    name,
                    username?.let { bandcampPlaylistUrl(it, name) },
                    playlist.entry,
                ),
            )
        }
    }

    /**
     * Playlist ids passed as kind map to internalUnclassified; playlistBundle then replaces those
     * tags with its own.
     */
    private fun listTitle(kind: String): PlatformListKind =
        when (kind) {
            "Collection" -> PlatformListKinds.bandcampCollection
            "Wishlist" -> PlatformListKinds.bandcampWishlist
            else -> PlatformListKinds.internalUnclassified
        }

    /**
     * Requires the track to have a source track for `source`, because the !! throws otherwise.
     * Callers in this class pass only tracks that TrackIndex or idOf already found one for. The
     * album used is the first one with a Bandcamp source, and the result carries exactly one tag
     * and one position entry for the list.
     */
    private fun toSourcedTrack(
        track: EntangledTrack,
        kind: String,
        position: Int,
        addedAt: Instant?,
        source: Source,
    ): SourcedTrack {
        val trackSource = track.findSourceTrack(source)!!
        val album =
            track.albums.firstOrNull { album ->
                album.sources.any { it.source.type == SourceType.Bandcamp }
            }
        val info = track.trackInfo
        val tags =
            listOf(
                Tag(TagSource.Active(source, kind), kind, TagType.Playlist, null, platformListKind = listTitle(kind)),
            )
        val positions =
            listOf(PlaylistPosition(source, kind, listOf(PositionEntry(trackSource.idAtSource, position, addedAt))))
        val otherSources = track.sources.filter { it.source.type != SourceType.Bandcamp }
        val albumSource = album?.sources?.firstOrNull { it.source.type == SourceType.Bandcamp }
        return SourcedTrack(trackSource, info, tags, positions, otherSources, albumSource, album?.info)
    }

    // Pushing changes to Bandcamp is not supported.
    override suspend fun applyOpsForId(
        tagId: String,
        change: SyncChange,
        snapshot: TagSnapshot?,
    ): String? = null

    /**
     * Indexes one source's tracks by release key. A track can be filed under several keys and a
     * key can hold several tracks.
     */
    private class TrackIndex(
        private val tracks: List<EntangledTrack>,
        private val source: Source,
    ) {
        /**
         * Built eagerly when the index is created.
         */
        private val keyed = buildMap<String, MutableList<EntangledTrack>> {
            tracks.forEach { track ->
                keysOf(track).forEach { key ->
                    getOrPut(key) { mutableListOf() }.add(track)
                }
            }
        }

        /**
         * Built on the first trackById call. It maps each track's id at the source to the first
         * track carrying it, since putIfAbsent keeps the earliest.
         */
        private val byReleaseId: Map<String, EntangledTrack> by lazy { buildReleaseIndex() }

        fun trackList(): List<EntangledTrack> = tracks

        fun containsKey(key: String): Boolean = keyed.containsKey(key)

        /**
         * bandcamp_release values of tracks tagged with this source's "Collection" list. Tracks
         * without that metadata are skipped.
         */
        fun collectionKeys(): Set<String> =
            tracks
                .filter { track ->
                    track.tags.any { it.source.source == source && it.source.id == "Collection" }
                }
                .mapNotNull { it.findSourceTrack(source)?.getMetadataWithKey("bandcamp_release") }
                .toSet()

        fun trackById(id: String): EntangledTrack? = byReleaseId[id]

        /**
         * distinctBy drops repeated trackIds. Missing or non-numeric track numbers count as 0 and
         * sort first.
         */
        fun tracksFor(release: BandcampRelease): List<EntangledTrack> =
            (keyed[release.key] ?: emptyList())
                .distinctBy { it.trackId }
                .sortedBy { it.trackNumberOf() }

        private fun EntangledTrack.trackNumberOf(): Int =
            findSourceTrack(source)
                ?.getMetadataWithKey("track_number")
                ?.toIntOrNull() ?: 0

        /**
         * Example: id at source "123", a Bandcamp album id "456" and bandcamp_release "r" give
         * {"r", buildKey("t", 123), buildKey("a", 456)}. Non-numeric ids are skipped, and a track
         * without a source track for this source gets no keys.
         */
        private fun keysOf(track: EntangledTrack): Set<String> {
            val srcTrack = track.findSourceTrack(source) ?: return emptySet()
            val albumIds =
                track.albums.flatMap { album ->
                    album.sources
                        .filter { it.source.type == SourceType.Bandcamp }
                        .map { it.idAtSource }
                }
            return buildSet {
                srcTrack.getMetadataWithKey("bandcamp_release")?.let { add(it) }
                srcTrack.idAtSource.toLongOrNull()?.let { id ->
                    add(ReleaseKeys.buildKey("t", id))
                }
                albumIds
                    .mapNotNull { it.toLongOrNull() }
                    .forEach { add(ReleaseKeys.buildKey("a", it)) }
            }
        }

        private fun buildReleaseIndex(): Map<String, EntangledTrack> =
            buildMap {
                for (track in tracks) {
                    val id = track.findSourceTrack(source)?.idAtSource ?: continue
                    putIfAbsent(id, track)
                }
            }
    }

    /**
     * Keeps per-list state keyed by kind or playlist id: tracks in insertion order, snapshot items
     * and a position counter. retries counts consecutive non-transient import failures and resets
     * on success. fetchFailures counts every release that fell back to local data.
     */
    private inner class SyncRecorder(
        private val bandcamp: Source.Bandcamp,
        private val index: TrackIndex,
    ) {
        private val snapshots = mutableMapOf<String, MutableList<SnapshotItem>>()
        private val trackMaps = mutableMapOf<String, LinkedHashMap<String, SourcedTrack>>()
        private val positionCounts = mutableMapOf<String, Int>()
        private var retries = 0
        private var fetchFailures = 0

        fun count(): Int = fetchFailures

        /**
         * Returns only freshly imported tracks, which the caller emits as Tracks. It records those
         * plus known tracks the import did not return. The importer draws positions through the
         * callback first, so leftover local tracks are numbered after the fetched ones.
         */
        suspend fun fetchAndRecord(
            summary: BandcampRelease,
            kind: String,
        ): List<SourcedTrack> {
            val known = index.tracksFor(summary)
            var imported: List<SourcedTrack> = emptyList()
            val tracks =
                if (!ListingMetadata.isListingOutdated(summary, known, bandcamp)) {
                    fromExisting(known, kind, summary.addedAt)
                } else if (retries >= 3) {
                    // After repeated failures the remaining releases use local data only.
                    fallback(known, kind, summary.addedAt)
                } else {
                    releaseImporter.importReleases(summary, kind, bandcamp) { nextPosition(kind) }.fold(
                        onSuccess = { fetched ->
                            retries = 0
                            imported = fetched
                            val fetchedIds = fetched.mapTo(LinkedHashSet()) { it.rootSource.idAtSource }
                            fetched + fromExisting(known.filter { idOf(it) !in fetchedIds }, kind, summary.addedAt)
                        },
                        onFailure = { error ->
                            if (!isTransientNetworkError(error)) retries++
                            fallback(known, kind, summary.addedAt)
                        },
                    )
                }
            // recordTrack skips ids already recorded for this list, so the first position given to
            // a track is kept.
            tracks.forEach { recordTrack(kind, it) }
            return imported
        }

        // Adds tracks already tagged with this list that were not recorded during the fetch.
        fun markFetched(kind: String) {
            // Positions continue after those given during the fetch, and addedAt comes from the
            // stored position for this list.
            for (track in index.trackList()) {
                val id = idOf(track) ?: continue
                if (isTagged(track, kind)) {
                    if (trackMaps[kind]?.containsKey(id) != true) {
                        recordTrack(
                            kind,
                            toSourcedTrack(track, kind, nextPosition(kind), addedAtOf(track, kind), bandcamp),
                        )
                    }
                }
            }
        }

        /**
         * Only songs whose id parses as a "t" key are used. Each song is looked up first among
         * this run's Collection tracks, then among local tracks by id, then through the importer.
         * Songs that none of these resolve are left out. The playlist URL, if any, is stored as
         * "url" metadata on the tag.
         */
        fun playlistBundle(
            id: String,
            name: String,
            url: String?,
            songs: List<SubsonicSong>,
        ): PlatformSnapshotBundle {
            val metadata = if (url != null) Metadata("url", url) else null
            val tag =
                Tag(
                    TagSource.Active(bandcamp, id, listOfNotNull(metadata)),
                    name,
                    TagType.Playlist,
                    null,
                    platformListKind = PlatformListKinds.bandcampPlaylist,
                )
            for (song in songs) {
                val trackId =
                    ReleaseKeys.parseKey(song.id)
                        ?.takeIf { it.first == "t" }
                        ?.second
                        ?.toString() ?: continue
                // Taken before the lookup, so an unresolved song still uses up its number.
                val position = nextPosition(id)
                val sourced =
                    trackMaps["Collection"]?.get(trackId)?.let { withPlaylist(it, tag, position) }
                        ?: index.trackById(trackId)
                            ?.let { toSourcedTrack(it, id, position, null, bandcamp) }
                            ?.copy(tagsAtSource = listOf(tag))
                        ?: releaseImporter
                            .mapSongToRelease(song, BandcampListPlacement(id, bandcamp, position, null, emptyList()))
                            ?.copy(tagsAtSource = listOf(tag))
                if (sourced != null) {
                    recordTrack(id, sourced)
                }
            }
            return PlatformSnapshotBundle(
                TagSnapshot(bandcamp, id, snapshots[id] ?: emptyList()),
                tag,
                tracksOf(id),
            )
        }

        /**
         * List tags use TagType.Collection, while playlist tags built in playlistBundle use
         * TagType.Playlist.
         */
        fun bundleFor(kind: String): PlatformSnapshotBundle =
            PlatformSnapshotBundle(
                TagSnapshot(bandcamp, kind, snapshots[kind] ?: emptyList()),
                Tag(
                    TagSource.Active(bandcamp, kind),
                    kind,
                    TagType.Collection,
                    null,
                    platformListKind = listTitle(kind),
                ),
                tracksOf(kind),
            )

        /**
         * toSet keeps the map's insertion order.
         */
        private fun tracksOf(kind: String): Set<SourcedTrack> = trackMaps[kind]?.values?.toSet() ?: emptySet()

        /**
         * Replaces the track's tags and positions with a single entry for this playlist, with no
         * addedAt.
         */
        private fun withPlaylist(
            sourced: SourcedTrack,
            tag: Tag,
            position: Int,
        ): SourcedTrack =
            sourced.copy(
                tagsAtSource = listOf(tag),
                playlistPositions =
                    listOf(
                        PlaylistPosition(
                            bandcamp,
                            tag.source.id,
                            listOf(PositionEntry(sourced.rootSource.idAtSource, position, null)),
                        ),
                    ),
            )

        /**
         * Counts the release as a fetch failure, then reuses local data for it.
         */
        private fun fallback(
            tracks: List<EntangledTrack>,
            kind: String,
            addedAt: Instant?,
        ): List<SourcedTrack> {
            fetchFailures++
            return fromExisting(tracks, kind, addedAt)
        }

        private fun fromExisting(
            tracks: List<EntangledTrack>,
            kind: String,
            addedAt: Instant?,
        ): List<SourcedTrack> = tracks.map { toSourcedTrack(it, kind, nextPosition(kind), addedAt, bandcamp) }

        private fun recordTrack(
            kind: String,
            sourced: SourcedTrack,
        ) {
            val id = sourced.rootSource.idAtSource
            val map = trackMaps.getOrPut(kind) { LinkedHashMap() }
            if (map.containsKey(id)) return
            map[id] = sourced
            // first() throws if the track has no position. The tracks built in this class always
            // carry one.
            val entry = sourced.playlistPositions.first().positions.first()
            snapshots
                .getOrPut(kind) { mutableListOf() }
                .add(SnapshotItem(id, entry.position, entry.addedAt))
        }

        /**
         * Zero-based and per list. Example: the first two calls for "Wishlist" return 0 and then
         * 1, independent of "Collection".
         */
        private fun nextPosition(kind: String): Int {
            val next = (positionCounts[kind] ?: 0)
            positionCounts[kind] = next + 1
            return next
        }

        private fun idOf(track: EntangledTrack): String? = track.findSourceTrack(bandcamp)?.idAtSource

        private fun isTagged(
            track: EntangledTrack,
            kind: String,
        ): Boolean = track.tags.any { it.source.source == bandcamp && it.source.id == kind }

        /**
         * addedAt of the first entry in the stored position for this list, or null if there is
         * none.
         */
        private fun addedAtOf(
            track: EntangledTrack,
            kind: String,
        ): Instant? =
            track.playlistPositions
                .firstOrNull { it.playlistTagSource == bandcamp && it.playlistTagId == kind }
                ?.positions
                ?.firstOrNull()
                ?.addedAt
    }
}
