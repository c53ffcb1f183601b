package com.velnoro.p3.platform.discogs.sync

import com.velnoro.djlibrary.domain.core.AlbumInfo
import com.velnoro.djlibrary.domain.core.Artist
import com.velnoro.djlibrary.domain.core.Genre
import com.velnoro.djlibrary.domain.core.ImageItem
import com.velnoro.djlibrary.domain.core.Metadata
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
import com.velnoro.djlibrary.domain.core.TrackInfo
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.djlibrary.domain.core.TrackSource
import com.velnoro.app.domain.sync.PlatformSnapshotBundle
import com.velnoro.app.domain.sync.SnapshotItem
import com.velnoro.app.domain.sync.SourceResolver2
import com.velnoro.app.domain.sync.SyncBackend
import com.velnoro.app.domain.sync.SyncChange
import com.velnoro.app.domain.sync.SyncUpdate
import com.velnoro.app.domain.sync.TagSnapshot
import com.velnoro.app.domain.sync.TagSnapshotStore
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.platform.discogs.api.DiscogsApi
import com.velnoro.p3.platform.discogs.models.DiscogsBasicInformation
import com.velnoro.p3.platform.discogs.models.DiscogsReleaseDetail
import com.velnoro.p3.platform.discogs.models.DiscogsTrack
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlin.time.Instant

/**
 * Orchestrates the Discogs library sync (collection + wantlist) and detail lookups.
 *
 * Each release of a list becomes one track per tracklist entry, keyed "<releaseId>-<trackIndex>"
 * ([ReleaseDetailCache.makeKey]). A release whose tracks the stored snapshot already holds is not
 * read again; the other releases cost one detail request each.
 */
class DiscogsSyncProcessor(
    private val api: DiscogsApi,
    sourceDao: SourceRepository,
    private val snapshotDao: TagSnapshotStore,
    private val trackDao: TrackRepository,
    private val telemetry: Logger2 = Logger2.default(),
) : SyncBackend {

    // Release detail readers: one through this processor, one straight to the API.
    private val readDetails: suspend (Long) -> DiscogsReleaseDetail = ::readReleaseDetails
    private val fetchReleaseDetails: suspend (Long) -> DiscogsReleaseDetail = api::fetchReleaseDetail

    private val sourceResolver = SourceResolver2(SourceType.Discogs, sourceDao)

    // Adds format, catalog number, country and conditions to tracks that a release read skipped.
    private val backfill = DiscogsSourceBackfill(trackDao, fetchReleaseDetails, BACKFILL_RELEASE_LIMIT, telemetry)

    override fun supportedTypes(): Set<SourceType> = setOf(SourceType.Discogs)

    override suspend fun loadSource(): Source = discogsSource()

    override fun observeChanges(filter: Set<String>?): Flow<SyncUpdate> = flow { emitAll(syncLibrary(filter)) }

    /**
     * Fetches and persists the Discogs wantlist and collection. When [filter] names targets,
     * only what is new in them is read; otherwise the whole list is read.
     */
    suspend fun syncLibrary(filter: Set<String>?): Flow<SyncUpdate> {
        // Keeps only the two known target names, so any other name in the filter is dropped rather
        // than read.
        val work = filter?.filter { it == "discogs-collection" || it == "discogs-wantlist" }
        // A null filter, or one naming neither target, leaves nothing to narrow to, and the whole
        // list is read instead.
        if (work != null && work.isNotEmpty()) return syncNewItems(work.toSet())

        return syncWholeLibrary(filter)
    }

    /**
     * Reads the whole wantlist, collection and the user's lists, emitting one
     * [SyncUpdate.Bundle] and progress per list.
     */
    fun syncWholeLibrary(filter: Set<String>?): Flow<SyncUpdate> = flow {
        // Fails the whole flow before any API call if the Discogs source row is missing.
        val src = discogsSource()
        emit(SyncUpdate.Progress("Fetching lists from Discogs..."))
        val lists = try {
            api.fetchAllLists()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            telemetry.warn("DiscogsSyncProcessor") { "Failed to fetch Discogs lists: ${e.message}" }
            emit(SyncUpdate.Error("Failed to fetch Discogs lists: ${e.message}"))
            return@flow
        }
        val targets = listOf(COLLECTION, WANTLIST) + lists.map { LIST_PREFIX + it.id }
        val total = targets.size
        var counter = 0
        val details = detailCache(src, targets)

        backfill.startCollecting()
        for (target in targets) {
            emit(SyncUpdate.Progress("Processing ${counter + 1}/$total Discogs lists...", counter, total))
            val bundle = try {
                readTarget(src, target, details)
            } catch (e: CancellationException) {
                backfill.stopCollecting()
                throw e
            } catch (e: Exception) {
                backfill.stopCollecting()
                telemetry.warn("DiscogsSyncProcessor") { "Failed to read Discogs $target: ${e.message}" }
                emit(SyncUpdate.Error("Failed to read Discogs $target: ${e.message}"))
                return@flow
            }
            emit(SyncUpdate.Bundle(bundle))
            counter++
        }
        emit(SyncUpdate.Progress("Processed $counter Discogs lists", counter, total))
        backfill.backfillSource(src)
        emit(SyncUpdate.Success(emptyList()))
    }

    /** Fetches the full detail record for a single Discogs release id. */
    suspend fun fetchReleaseDetail(id: Long): DiscogsReleaseDetail = api.fetchReleaseDetail(id)

    private suspend fun readReleaseDetails(id: Long): DiscogsReleaseDetail = fetchReleaseDetail(id)

    /** Looks up the Discogs source row. */
    suspend fun discogsSource(): Source =
        sourceResolver.resolveSource()
            ?: error("Discogs source not found in DB. Did MIGRATION_5_6 run?")

    /**
     * Reads only what is new in [targets] and emits all bundles at once. Falls back to the
     * whole list when a target is unknown or a read fails.
     */
    private suspend fun syncNewItems(targets: Set<String>): Flow<SyncUpdate> = flow {
        // Repeats the name check so a direct call with an empty or unknown set goes straight to
        // the whole list.
        val bundles = if (targets.isNotEmpty() && targets.all { it == "discogs-collection" || it == "discogs-wantlist" }) {
            try {
                val source = discogsSource()
                val details = detailCache(source, targets)
                val read = ArrayList<PlatformSnapshotBundle>()
                for (target in targets) {
                    read += (if (target == "discogs-collection") syncCollection(source, details) else syncWantlist(source, details))
                }
                read
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                telemetry.warn("DiscogsSyncProcessor") { "Discogs new-items read failed, reading the whole list: ${e.message}" }
                null
            }
        } else {
            null
        }
        if (bundles == null) {
            emitAll(syncWholeLibrary(targets))
        } else {
            telemetry.info("DiscogsSyncProcessor") { "Discogs: read only what is new in ${targets.joinToString()}" }
            // This path emits one Success carrying every bundle, with no Item or Progress updates.
            emit(SyncUpdate.Success(bundles))
        }
    }

    /**
     * Reads one target, returning its bundle; only releases the stored snapshot lacks are read
     * in detail.
     */
    private suspend fun syncCollection(source: Source, details: ReleaseDetailCache): PlatformSnapshotBundle =
        readTarget(source, COLLECTION, details)

    private suspend fun syncWantlist(source: Source, details: ReleaseDetailCache): PlatformSnapshotBundle =
        readTarget(source, WANTLIST, details)

    /**
     * Track counts of the releases the stored snapshots of [targets] already hold whole, so
     * those releases are not read again.
     */
    private suspend fun detailCache(source: Source, targets: Collection<String>): ReleaseDetailCache {
        val stored = targets.mapNotNull { snapshotDao.fetchSnapshot(source, it) }
        val storedKeys = stored.flatMapTo(HashSet()) { snapshot -> snapshot.items.map { it.idAtSource } }
        val held = ReleaseDetailCache.findMissingTrackCounts(stored) { keys -> keys.filterTo(HashSet()) { it in storedKeys } }
        return ReleaseDetailCache(readDetails, held)
    }

    /** One release of a list, with what the list itself says about it. */
    private class ListedRelease(
        val id: Long,
        val information: DiscogsBasicInformation?,
        val dateAdded: String?,
        val conditions: ItemConditions?,
    )

    private suspend fun readTarget(source: Source, target: String, details: ReleaseDetailCache): PlatformSnapshotBundle {
        val tag: Tag
        val releases: List<ListedRelease>
        when {
            target == COLLECTION -> {
                val fields = ConditionFields.fromFields(api.fetchCollectionFields().fields)
                releases = api.fetchAllCollectionItems().map { item ->
                    val conditions = fields.fromItem(item)
                    backfill.addCandidate(item.basicInformation, conditions)
                    ListedRelease(item.id, item.basicInformation, item.dateAdded, conditions)
                }
                tag = listTag(source, target, "Collection", TagType.Collection, null, PlatformListKinds.discogsCollection)
            }
            target == WANTLIST -> {
                releases = api.fetchAllWantlistItems().map { item ->
                    backfill.registerCandidate(item.basicInformation)
                    ListedRelease(item.id, item.basicInformation, item.dateAdded, null)
                }
                tag = listTag(source, target, "Wantlist", TagType.Collection, null, PlatformListKinds.discogsWantlist)
            }
            else -> {
                val list = api.fetchListDetail(target.removePrefix(LIST_PREFIX).toInt())
                // Lists may also name masters, artists or labels; only releases carry tracks.
                releases = list.items.filter { it.type == "release" }.map { ListedRelease(it.id, null, null, null) }
                tag = listTag(source, target, list.name, TagType.Playlist, list.description, PlatformListKinds.discogsList)
            }
        }

        val items = mutableListOf<SnapshotItem>()
        val tracks = LinkedHashSet<SourcedTrack>()
        // A release listed twice (two copies in the collection) is one entry.
        for (release in releases.distinctBy { it.id }) {
            val counted = try {
                details.loadTrackCount(release.id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                telemetry.warn("DiscogsSyncProcessor") { "Could not read Discogs release ${release.id}: ${e.message}" }
                continue
            }
            counted.detail?.let { backfill.recordMissingCountry(it) }
            val addedAt = release.dateAdded?.let { runCatching { Instant.parse(it) }.getOrNull() }
            val first = items.size
            repeat(counted.trackCount) { index ->
                items += SnapshotItem(ReleaseDetailCache.makeKey(release.id, index), first + index, addedAt)
            }
            val detail = counted.detail ?: continue
            getNonHeadingTracks(detail).forEachIndexed { index, track ->
                val key = ReleaseDetailCache.makeKey(release.id, index)
                val position = PlaylistPosition(source, target, listOf(PositionEntry(trackIdAtSource = key, position = first + index, addedAt = addedAt, playlistItemIdAtSource = null)))
                tracks += toTrack(source, key, tag, release, detail, track, position)
            }
        }
        val snapshot = TagSnapshot(source = source, tagIdAtSource = target, items = items, tag.name, platformVersionId = null)
        return PlatformSnapshotBundle(snapshot, tag, tracks)
    }

    /** The snapshot of one list as Discogs holds it now; null when it can't be read. */
    override suspend fun loadTagSnapshot(id: String): TagSnapshot? {
        val source = discogsSource()
        return try {
            readTarget(source, id, detailCache(source, listOf(id))).snapshot
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            telemetry.warn("DiscogsSyncProcessor") { "Failed to read Discogs snapshot $id: ${e.message}" }
            null
        }
    }

    private fun listTag(source: Source, id: String, name: String, type: TagType, comments: String?, kind: com.velnoro.djlibrary.domain.core.PlatformListKind): Tag =
        Tag(source = TagSource.Active(source = source, id = id), name = name, type = type, comments, platformListKind = kind)

    private fun toTrack(
        source: Source,
        key: String,
        tag: Tag,
        release: ListedRelease,
        detail: DiscogsReleaseDetail,
        track: DiscogsTrack,
        position: PlaylistPosition,
    ): SourcedTrack {
        val cover = (detail.images?.firstOrNull()?.uri ?: release.information?.coverImage)?.let { ImageItem.UrlItem(url = it) }
        val metadata = ReleaseMetadataMapper.buildMetadata(release.information, detail) +
            release.conditions?.toMetadata().orEmpty() +
            listOfNotNull(detail.uri?.let { Metadata("url", it) })
        return SourcedTrack(
            rootSource = TrackSource(source = source, idAtSource = key, albumIdAtSource = detail.id.toString(), metadata = metadata),
            trackInfo = TrackInfo(
                title = track.title,
                artists = (track.artists?.takeIf { it.isNotEmpty() } ?: detail.artists).map { Artist(it.name) },
                bpm = null,
                key = null,
                genres = (detail.genres.orEmpty() + detail.styles.orEmpty()).map(::Genre),
                releaseDate = null,
                recordLabel = detail.labels?.firstOrNull()?.name,
                duration = track.duration?.let(::parseDuration),
                starRating = null,
                comments = null
            ),
            tagsAtSource = listOf(tag),
            playlistPositions = listOf(position),
            albumInfo = AlbumInfo(name = detail.title, albumCover = cover),
            trackCover = cover
        )
    }

    /** "3:45" or "1:02:03" in seconds; null when blank or not numeric. */
    private fun parseDuration(text: String): Int? {
        val parts = text.trim().takeIf { it.isNotEmpty() }?.split(':') ?: return null
        return parts.fold(0) { total, part -> total * 60 + (part.trim().toIntOrNull() ?: return null) }
    }

    /**
     * Adds and removes go to the wantlist, the collection or a list, one request per release.
     * A release is removed only when every one of its tracks in [snapshot] is removed. Lists are
     * not created, renamed or deleted on Discogs.
     */
    override suspend fun applyOpsForId(id: String, ops: SyncChange, snapshot: TagSnapshot?): String? {
        val change = ops as? SyncChange.Modification ?: return null
        val added = change.adds.mapNotNull { TrackKeys.parseReleaseId(it.idAtSource) }.distinct()
        val removedKeys = change.removes.map { it.idAtSource }.toSet()
        val removed = removedKeys.mapNotNull(TrackKeys::parseReleaseId).distinct().filter { releaseId ->
            releaseId !in added && snapshot?.items.orEmpty()
                .filter { TrackKeys.parseReleaseId(it.idAtSource) == releaseId }
                .all { it.idAtSource in removedKeys }
        }
        when {
            id == WANTLIST -> {
                added.forEach { api.addToWantlist(it).getOrThrow() }
                removed.forEach { api.removeFromWantlist(it).getOrThrow() }
            }
            id == COLLECTION -> {
                added.forEach { api.addToCollection(it).getOrThrow() }
                if (removed.isNotEmpty()) {
                    api.fetchAllCollectionItems().filter { it.id in removed }.forEach {
                        api.removeFromCollection(it.id, it.instanceId, it.folderId).getOrThrow()
                    }
                }
            }
            id.startsWith(LIST_PREFIX) -> {
                val listId = id.removePrefix(LIST_PREFIX).toInt()
                added.forEach { api.addListItem(listId, "release", it).getOrThrow() }
            }
        }
        return null
    }

    private companion object {
        const val COLLECTION = "discogs-collection"
        const val WANTLIST = "discogs-wantlist"
        const val LIST_PREFIX = "discogs-list-"

        /** Releases read per sync for their country by the backfill. */
        const val BACKFILL_RELEASE_LIMIT = 25
    }
}
