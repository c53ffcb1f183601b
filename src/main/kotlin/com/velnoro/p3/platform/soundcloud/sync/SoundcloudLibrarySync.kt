/*
 * Synchronizes a SoundCloud account's playlists and likes with the local library, in both
 * directions. observeChanges reads the playlists (all of them, or the requested ids) and then the
 * likes. For each list it emits progress and a snapshot bundle, and it ends with a success or an
 * error update. A fully successful run also leaves per-list added-at inputs in pendingResults,
 * which stampPendingAddedAts consumes later, so stamping only has effect after such a run.
 * applyOpsForId and applyOpsForTag push local deletes, renames, creates and track adds or removes
 * back to SoundCloud; the likes list is edited by liking and unliking tracks.
 */
package com.velnoro.p3.platform.soundcloud.sync

import com.velnoro.djlibrary.domain.core.Artist
import com.velnoro.djlibrary.domain.core.ImageItem
import com.velnoro.djlibrary.domain.core.Metadata
import com.velnoro.djlibrary.domain.core.PlaylistPosition
import com.velnoro.djlibrary.domain.core.PositionEntry
import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TagSource
import com.velnoro.djlibrary.domain.core.TagType
import com.velnoro.djlibrary.domain.core.TrackInfo
import com.velnoro.djlibrary.domain.core.TrackSource
import com.velnoro.djlibrary.domain.core.SourcedTrack
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.djlibrary.domain.core.PlatformListKinds
import com.velnoro.app.domain.sync.SourceResolver2
import com.velnoro.app.domain.sync.SyncBackend
import com.velnoro.app.domain.sync.TagSyncValidator
import com.velnoro.app.domain.sync.PlatformSnapshotBundle
import com.velnoro.app.domain.sync.SnapshotItem
import com.velnoro.app.domain.sync.TagSnapshot
import com.velnoro.app.domain.sync.SyncChange
import com.velnoro.app.domain.sync.EstimatedAddedAtList
import com.velnoro.app.domain.sync.SyncUpdate
import com.velnoro.app.domain.sync.TagSnapshotStore
import com.velnoro.app.domain.sync.SyncTimeCalculator
import com.velnoro.network.NotFoundException
import com.velnoro.network.UnauthorizedException
import com.velnoro.p3.logging.Logger2
import com.velnoro.music.platform.IncompleteReadException
import com.velnoro.p3.platform.soundcloud.SoundcloudPlaylist
import com.velnoro.p3.platform.soundcloud.SoundcloudTrack
import com.velnoro.p3.platform.soundcloud.SoundcloudSource
import com.velnoro.p3.platform.soundcloud.TrackFilters

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Clock
import kotlin.time.Instant

/**
 * addedAtStore serves both the added-at estimate reads and writes and the tag lookup used when
 * creating a playlist.
 */
class SoundcloudLibrarySync (
    private val api: SoundcloudSource,
    private val addedAtStore: TrackRepository,
    private val repository: SourceRepository,
    private val snapshotStore: TagSnapshotStore
): SyncBackend  {

    override fun supportedTypes(): Set<SourceType> = setOf(SourceType.Soundcloud)
    /**
     * Resolves the Source for the first supported type, which is Soundcloud, and is asked again on
     * every loadSource call.
     */
    private val likesFetcher = SourceResolver2(supportedTypes().first(), repository)
    override val syncLogger: Logger2 = Logger2.create()
    // Earliest time an estimate may take when a list gives no floor of its own; none is known, so the epoch.
    private val addedAtEstimateConfig: Instant = Instant.fromEpochMilliseconds(0)
    /**
     * Identifier of the likes list, both as its tag id at source and inside the identifiers
     * filter; it is not numeric, so the playlist id filter never treats it as a playlist.
     */
    private val sourceId = "soundcloud-library"
    private val likesTitle = "Liked Songs"

    /**
     * Set only at the end of an observeChanges run with no errors, and cleared at the start of
     * each run and when stamped.
     */
    private var pendingResults: List<EstimatedAddedAtList>? = null

    override suspend fun loadSource(): Source {
        return likesFetcher.resolveSource() ?:
            throw IllegalStateException("No SoundCloud source instance found")
    }

    override fun observeChanges(identifiers: Set<String>?): Flow<SyncUpdate> = flow {
        // Cleared first so that a run that fails or stops early leaves nothing for
        // stampPendingAddedAts to stamp.
        pendingResults = null
        val source = loadSource()
        val playlists: List<SoundcloudPlaylist> = try {
            if (identifiers == null) {
                emit(SyncUpdate.Progress("Fetching playlists from SoundCloud..."))
                api.getPlaylists()
            } else {
                // For example, {"soundcloud-library", "123", "abc"} yields [123]: the likes id is
                // removed and any id that does not parse as a Long is dropped.
                val playlistIdFilter = identifiers
                    .filter { it != sourceId }
                    .mapNotNull { it.toLongOrNull() }

                if (playlistIdFilter.isEmpty()) {
                    // When only the likes list is requested, no playlist is fetched and the loop
                    // below does nothing.
                    emptyList()
                } else {
                    emit(SyncUpdate.Progress("Fetching specific playlists from SoundCloud..."))
                    // Ids for which getPlaylist returns null are dropped without any error update.
                    playlistIdFilter.mapNotNull { id ->
                        api.getPlaylist(id)
                    }
                }
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so the collector's cancellation is not turned into an error
            // update.
            if (e is CancellationException) throw e
            syncLogger.warn("SoundcloudSyncProcessor", e) { "Failed to fetch SoundCloud playlists: ${e.message}" }
            emit(syncError("Failed to fetch SoundCloud playlists", e))
            return@flow
        }

        val includeLikes = identifiers == null || identifiers.contains(sourceId)
        // The likes list counts as one extra step: with 3 playlists and likes, total is 4, the
        // playlists use indexes 0 to 2 and the likes use index 3.
        val total = playlists.size + if (includeLikes) 1 else 0
        val errors = mutableListOf<String>()
        val results = mutableListOf<EstimatedAddedAtList>()

        for ((idx, pl) in playlists.withIndex()) {
            emit(SyncUpdate.Progress("Processing playlist ${idx + 1}/${playlists.size}: ${pl.title}", idx, total, total))
            try {
                TrackFilters.check(pl)
            } catch (e: IncompleteReadException) {
                syncLogger.warn("SoundcloudSyncProcessor", e) { "Skipping SoundCloud playlist ${pl.id}: ${e.message}" }
                // The run continues past a rejected playlist, but the error collected here later
                // stops the success update and the pending estimates.
                errors.add(e.message ?: "")
                continue
            }

            val listId = pl.id.toString()
            val listTag = Tag(
                source = TagSource.Active(source, listId, listOfNotNull(pl.permalink_url?.let { Metadata(key = "url", value = it) })),
                name = pl.title,
                type = TagType.Playlist,
                comments = null,
                platformListKind = PlatformListKinds.soundcloudPlaylist
            )

            // Only the estimate input gets the reversed track order; the snapshot below keeps the
            // playlist's own order for positions.
            val items = fetchTrackItems(source, listId, pl.tracks.asReversed())
            // Each bound is null when the field is missing or parseTimestamp cannot read it.
            val createdAt = pl.created_at?.let { parseTimestamp(it) }
            val lastModified = pl.last_modified?.let { parseTimestamp(it) }
            results.add(EstimatedAddedAtList(items, createdAt, lastModified))

            val bundle = buildSnapshot(source, listTag, pl.tracks, pl.last_modified)
            emit(SyncUpdate.Bundle(bundle))
        }

        if (includeLikes) {
            emit(SyncUpdate.Progress("Fetching SoundCloud likes...", playlists.size, total, total))
            val likes = try {
                // A failure here ends the flow without a success update, after any playlist
                // bundles have already been emitted.
                api.fetchLikes().map { it.track }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                syncLogger.warn("SoundcloudSyncProcessor", e) { "Failed to fetch SoundCloud likes: ${e.message}" }
                emit(syncError("Failed to fetch SoundCloud likes", e))
                return@flow
            }

            val likesTag = Tag(
                source = TagSource.Active(source, sourceId, listOf(Metadata(key = "url", value = "https://soundcloud.com/you/likes"))),
                name = likesTitle,
                type = TagType.Playlist,
                comments = null,
                platformListKind = PlatformListKinds.soundcloudLikes
            )
            // The likes are passed in the order the API returns them, and their estimate list has
            // no created or modified bounds.
            val items = fetchTrackItems(source, sourceId, likes)
            results.add(EstimatedAddedAtList(items))

            // The likes snapshot carries no platform version.
            val bundle = buildSnapshot(source, likesTag, likes, null)
            emit(SyncUpdate.Bundle(bundle))
        }

        // Bundles were still emitted for the readable lists, but returning here leaves
        // pendingResults null, so nothing is stamped.
        if (errors.isNotEmpty()) {
            emit(SyncUpdate.Error("SoundCloud did not list every track: " + errors.joinToString("; ")))
            return@flow
        }

        pendingResults = results
        // Success is only reached with no collected errors, right after the pending estimates are
        // stored.
        emit(SyncUpdate.Success(emptyList()))
    }

    private fun buildSnapshot (
        source: Source,
        listTag: Tag,
        tracks: List<SoundcloudTrack>,
        lastChangedSnapshot: String?,
    ): PlatformSnapshotBundle {
        // Positions are 0-based in list order, and every item leaves its added-at null.
        val snapshotListItems = tracks.mapIndexed { index, t ->
            SnapshotItem(idAtSource = t.id.toString(), position = index, null)
        }

        // Each snapshot item is paired with the track it came from; the records go into a set, so
        // records that compare equal are kept once.
        val trackRecords = snapshotListItems.zip(tracks).map { (item, track) ->
            toTrackRecord(source, listTag, item, track)
        }.toSet()

        return PlatformSnapshotBundle(
            snapshot = TagSnapshot(
                source = source,
                tagIdAtSource = listTag.source.id,
                items = snapshotListItems,
                listTag.name,
                platformVersionId = lastChangedSnapshot,
            ),
            pendingTag = listTag,
            pendingTracks = trackRecords
        )
    }

    private fun toTrackRecord(
        source: Source,
        listTag: Tag,
        snapshotItem: SnapshotItem,
        track: SoundcloudTrack
    ): SourcedTrack {
        val idAtSource = snapshotItem.idAtSource
        val metadataPairs = listOfNotNull(
            track.permalink_url?.let { Metadata(key = "url", value = it) }
        )
        // The track's created_at becomes a UTC calendar date in TrackInfo; for example,
        // "2020/01/02 23:30:00 +0000" gives 2020-01-02.
        val addedAt = track.created_at?.let { parseTimestamp(it) }
        val trackSource = TrackSource(
            source = source,
            idAtSource = idAtSource,
            null,
            metadata = metadataPairs
        )

        // A missing title or username falls back to a placeholder, and the duration goes from
        // milliseconds to whole seconds by integer division, so 215999 becomes 215.
        val info = TrackInfo(
            track.title ?: "Unknown Title",
            listOf(
                Artist(track.user?.username ?: "Unknown Artist")
            ),
            null,
            null,
            emptyList(),
            addedAt?.toLocalDateTime(TimeZone.UTC)?.date,
            null,
            track.duration?.let { it / 1000 },
            null,
            null
        )

        // Each record holds a single position entry, for the list it was read from.
        val playlistPositions = listOf(
            PlaylistPosition(
                playlistTagSource = source,
                playlistTagId = listTag.source.id,
                positions = listOf(PositionEntry(
                    trackIdAtSource = idAtSource,
                    position = snapshotItem.position,
                    addedAt = snapshotItem.addedAt
                ))
            )
        )

        // The record is tagged only with this list's tag, and it gets a cover only when
        // bestArtworkUrl is present.
        return SourcedTrack(
            trackSource,
            info,
            listOf(listTag),
            playlistPositions,
            trackCover = (track.bestArtworkUrl)?.let { ImageItem.UrlItem(it) }
        )
    }

    private suspend fun fetchTrackItems(source: Source, listId: String, tracks: List<SoundcloudTrack>): List<EstimatedAddedAtList.Item> {
        // Null when no snapshot of this list is stored yet.
        val previousKeys = snapshotStore.fetchSnapshot(source, listId)?.items
            ?.map { it.idAtSource }
            ?.toSet()

        // With no earlier snapshot no track counts as new; with earlier ids {1, 2} and tracks 2
        // and 3, only 3 is new.
        return tracks.map { track ->
            EstimatedAddedAtList.Item(
                idAtSource = track.id.toString(),
                uploadedAt = track.created_at?.let { parseTimestamp(it) },
                isNewSinceLastSync = previousKeys != null && track.id.toString() !in previousKeys
            )
        }
    }

    override suspend fun stampPendingAddedAts(identifiers: Set<String>?) {
        // Returns at once when no successful run is pending; the field is cleared before any work,
        // so a failure below does not leave the same results to be stamped again.
        val pending = pendingResults ?: return
        pendingResults = null
        try {
            val source = loadSource()
            val existing = addedAtStore.getEstimatedAddedAts(source)
            // The calculator receives the pending lists, the stored estimates, the current time
            // and the epoch floor.
            val estimates = SyncTimeCalculator.computeLatestTimes(pending, existing, Clock.System.now(), addedAtEstimateConfig)
            addedAtStore.stampEstimatedAddedAts(source, estimates)
            syncLogger.info("SoundcloudSyncProcessor") { describeEstimates(estimates) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            syncLogger.warn("SoundcloudSyncProcessor", e) { describeEstimateFailure(e) }
        }
    }

    // Parses SoundCloud's "yyyy/MM/dd HH:mm:ss ..." timestamps as UTC, falling back to ISO-8601 when parsing fails
    private fun parseTimestamp(raw: String): Instant? {
        return try {
            // For example, "2019/03/05 14:07:09 +0000" splits into a date, a time and an offset;
            // the date and time each give three numbers, producing 2019-03-05T14:07:09Z, and the
            // offset is ignored.
            val parts = raw.split(" ")
            // A value with no space, such as an ISO-8601 instant, goes straight to Instant.parse;
            // if that throws, the catch below tries it again and returns null.
            if (parts.size < 2) return Instant.parse(raw)
            val dateParts = parts[0].split("/")
            // A date or time with the wrong number of fields returns null without trying the
            // ISO-8601 fallback.
            if (dateParts.size != 3) return null
            val timeParts = parts[1].split(":")
            if (timeParts.size != 3) return null
            LocalDateTime(
                dateParts[0].toInt(),
                dateParts[1].toInt(),
                dateParts[2].toInt(),
                timeParts[0].toInt(),
                timeParts[1].toInt(),
                timeParts[2].toInt()
            ).toInstant(TimeZone.UTC)
        } catch (e: Exception) {
            // Reached when a number does not parse or LocalDateTime rejects a field such as month
            // 13; that text is usually not ISO-8601 either, so null follows.
            try {
                Instant.parse(raw)
            } catch (e: Exception) {
                null
            }
        }
    }

    override suspend fun applyOpsForId(listId: String, change: SyncChange, snapshot: TagSnapshot?): String? {
        // Without a tag, the likes list is recognised only when listId equals sourceId.
        return applyOpsForId(listId, change, snapshot, null)
    }

    override suspend fun applyOpsForTag(tag: Tag, change: SyncChange, snapshot: TagSnapshot?): String? {
        // Validation runs before any remote call, and tag.id is used as the list id.
        TagSyncValidator.validateTagOperation(tag, change)
        return applyOpsForId(tag.id, change, snapshot, tag)
    }

    private suspend fun applyOpsForId(listId: String, change: SyncChange, snapshot: TagSnapshot?, tag: Tag?): String? {
        val source = loadSource()
        // Only modifications and creates carry adds, and only modifications carry removes.
        val adds = when (change) {
            is SyncChange.Modification -> change.adds
            is SyncChange.Create -> change.adds
            else -> emptyList()
        }

        val removes = when (change) {
            is SyncChange.Modification -> change.removes
            else -> emptyList()
        }

        // The liked-songs list is changed by liking and unliking tracks instead of editing a playlist
        val isLikes = tag?.platformListKind == PlatformListKinds.soundcloudLikes || (tag == null && listId == sourceId)

        // Deleting the likes list does nothing. A playlist already missing on SoundCloud counts as
        // deleted, so a repeated delete succeeds, while a false result throws.
        if (change is SyncChange.Delete) {
            if (isLikes) return null
            val deleted: Boolean = try {
                api.deletePlaylist(listId.toLong())
            } catch (e: NotFoundException) {
                syncLogger.info("SoundcloudSyncProcessor") { describeAlreadyDeleted(listId) }
                true
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                syncLogger.warn("SoundcloudSyncProcessor", e) { describeDeleteFailure(listId, e) }
                throw e
            }
            if (!deleted) {
                throw IllegalStateException("SoundCloud did not delete playlist $listId")
            }
            return null
        }

        if (change is SyncChange.Rename) {
            if (isLikes) return null
            // A null rename result throws inside the try, so it is logged and rethrown like any
            // other failure.
            try {
                api.renamePlaylist(listId.toLong(), change.newName)
                    ?: throw IllegalStateException("SoundCloud did not rename playlist $listId")
                return null
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                syncLogger.warn("SoundcloudSyncProcessor", e) { describeRenameFailure(listId, e) }
                throw e
            }
        }

        var targetId = listId
        // A create needs the stored tag for its name and returns null without creating anything
        // when none is found; targetId then becomes the new SoundCloud playlist id.
        if (change is SyncChange.Create) {
            val storedTag = addedAtStore.getTag(listId, source) ?: return null
            try {
                val created = api.createPlaylist(storedTag.name, false, emptyList())
                targetId = created?.id?.toString() ?: throw IllegalStateException("SoundCloud did not return the created playlist")
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                syncLogger.warn("SoundcloudSyncProcessor", e) { describeCreateFailure(listId, e) }
                throw e
            }
        }

        // Ids that do not parse as Long are dropped; adds are deduplicated keeping first-seen
        // order, and removes become a set.
        val addIds = adds.mapNotNull { it.idAtSource.toLongOrNull() }.distinct()
        val removeIds = removes.mapNotNull { it.idAtSource.toLongOrNull() }.toSet()

        try {
            // Likes are edited with one call per id, all likes before all unlikes; a playlist gets
            // a single track edit, and only when there is something to change.
            if (isLikes) {
                for (id in addIds) {
                    api.likeTrack(id)
                }
                for (id in removeIds) {
                    api.unlikeTrack(id)
                }
            } else if (addIds.isNotEmpty() || removeIds.isNotEmpty()) {
                api.editPlaylistTracks(targetId.toLong()) { current ->
                    mergeIds(current, removeIds, addIds)
                }
            }
        } catch (e: Exception) {
            syncLogger.warn("SoundcloudSyncProcessor", e) { describeApplyFailure(listId, e) }
            // For a create the playlist already exists, so a failure while adding tracks is logged
            // and the new id is still returned; other changes rethrow.
            if (e is CancellationException || change !is SyncChange.Create) throw e
        }

        // Only a create returns an id, the SoundCloud id of the new playlist.
        return if (change is SyncChange.Create) targetId else null
    }

    // An unauthorized failure asks for a new sign-in; any other becomes an error update.
    private fun syncError(message: String, error: Exception): SyncUpdate =
        if (error is UnauthorizedException) SyncUpdate.Unauthorized("$message: ${error.message}")
        else SyncUpdate.Error("$message: ${error.message}")

    /**
     * These builders only format log text; describeEstimates reports the number of map entries.
     */
    private fun describeEstimates(estimates: Map<*, *>): String =
        "Estimated Added on for ${estimates.size} SoundCloud tracks"

    private fun describeEstimateFailure(error: Exception): String =
        "Failed to estimate SoundCloud Added on times: ${error.message}"

    private fun describeAlreadyDeleted(listId: String): String =
        "SoundCloud playlist $listId was already deleted"

    private fun describeDeleteFailure(listId: String, error: Exception): String =
        "Failed to delete SoundCloud playlist $listId: ${error.message}"

    private fun describeRenameFailure(listId: String, error: Exception): String =
        "Failed to rename SoundCloud playlist $listId: ${error.message}"

    private fun describeCreateFailure(tagIdAtSource: String, error: Exception): String =
        "Failed to create SoundCloud playlist for tagIdAtSource=$tagIdAtSource: ${error.message}"

    private fun describeApplyFailure(listId: String, error: Exception): String =
        "Failed to apply SoundCloud ops for tagIdAtSource=$listId: ${error.message}"

    // Drops removed ids and appends added ids that are not already in the playlist
    private fun mergeIds(current: List<Long>, removeIds: Set<Long>, addIds: List<Long>): List<Long> {
        // For example, current [1, 2, 3], removes {2} and adds [3, 4] give [1, 3, 4]; an id both
        // removed and added, such as 2 here, is appended again at the end: [1, 3, 2].
        val filtered = current.filterNot { it in removeIds }
        val secondsToAdd = addIds.filterNot { it in filtered }

        return filtered + secondsToAdd
    }
}
