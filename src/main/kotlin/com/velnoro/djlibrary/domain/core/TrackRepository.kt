package com.velnoro.djlibrary.domain.core

import arrow.core.Either
import com.velnoro.p3.domain.analysis.TrackAudioAnalysisCandidate
import com.velnoro.app.domain.filtering.FilterCategory
import com.velnoro.app.domain.filtering.FilterNode
import com.velnoro.app.domain.filtering.SortFilter
import com.velnoro.app.domain.sync.SnapshotItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.datetime.LocalDate
import kotlin.time.Instant

/**
 * Track-centric repository for tracks, tags and their sources.
 */
interface TrackRepository {
    /**
     * Fetches all tracks in the database, applying the provided [filter] tree.
     */
    suspend fun getAllTracks(
        filter: FilterNode
    ): Either<String, List<EntangledTrack>>

    /**
     * Fetches all tracks associated with [tag], without regard to the track's source.
     */
    fun getAllTracksByTag(tag: Tag): Flow<List<EntangledTrack>>

    /**
     * Each tag's track set is read from the first emission of its flow only, one tag after
     * another, so a later change is not reflected. Duplicate ids collapse while the track order of
     * that emission is kept, and an empty tag list yields an empty map.
     */
    suspend fun getTrackIdsByTags(tags: List<Tag>): Map<Tag, Set<Long>> =
        tags.associateWith { tag ->
            getAllTracksByTag(tag).first().mapTo(LinkedHashSet()) { it.trackId }
        }

    /**
     * Fetches all tracks that belong to [anchorTag] under the effective-tag model.
     */
    fun getAllTracksByEffectiveTag(anchorTag: Tag): Flow<List<EntangledTrack>>

    /**
     * Fetches all tracks belonging to this source.
     */
    suspend fun getAllTracksBySource(source: Source): Either<String, List<EntangledTrack>>

    /**
     * Returns the idAtSource → trackId pairs for every track instance at [source].
     */
    suspend fun getTrackIdsAtSource(source: Source): List<Pair<String, Long>> =
        getAllTracksBySource(source).getOrNull().orEmpty().flatMap { track ->
            track.sources
                .filter { it.source.id == source.id && it.source.type == source.type }
                .map { it.idAtSource to track.trackId }
        }

    /**
     * Fetches tracks from a specific source that originated from a specific directory.
     */
    suspend fun getAllTracksBySourceAndDirectory(
        source: Source,
        directory: String
    ): Either<String, List<EntangledTrack>>

    /**
     * Returns a reactive paged stream of tracks for the given sort/filter.
     */
    fun getPagedTracks(
        sortFilter: SortFilter?,
        scope: CoroutineScope?,
    ): PagingRefresher<EntangledTrack>

    /**
     * Playlist counterpart of getPagedTracks, yielding PlaylistRow items rather than
     * EntangledTrack. A null sortFilter or scope is accepted here as there.
     */
    fun getPagedPlaylistTracks(
        playlistTag: Tag,
        sortFilter: SortFilter?,
        scope: CoroutineScope?
    ): PagingRefresher<PlaylistRow>

    suspend fun bulkSaveFromSource(
        source: Source,
        tracks: List<SourcedTrack>,
        tags: List<Tag>
    ): Either<Marker, Unit>

    suspend fun replaceLibraryFolders(
        source: Source,
        folders: List<LibraryFolder>,
    )

    fun observeLibraryFolders(source: Source): Flow<List<LibraryFolder>>

    suspend fun getLibraryFolders(source: Source): List<LibraryFolder>

    suspend fun getPlaylistTagIdsUnderFolder(
        source: Source,
        folderIdAtSource: String,
    ): List<String>

    suspend fun getTagIdsUnderFolder(
        source: Source,
        folderIdAtSource: String,
    ): List<String>

    suspend fun getAllTags(
        sortFilter: SortFilter? = null
    ): Either<String, List<Tag>>

    /**
     * Fetches all tags associated with tracks that match the provided FilterNode.
     */
    suspend fun getTagsForTracksMatchingFilter(filter: FilterNode): Either<String, List<Tag>>

    /**
     * Reactive version of getAllTags.
     */
    fun observeAllTags(sortFilter: SortFilter? = null): Flow<List<Tag>>

    /** Reactive Flow of ranked tags. */
    fun getRankedTags(): Flow<List<Tag>>

    /** Paged tag list for the given sort/filter. */
    fun getPagedTags(sortFilter: SortFilter): PagingRefresher<Tag>

    /** Inserts a tag and returns the stored tag. */
    suspend fun createTag(tag: Tag): Either<Marker, Tag>

    /** Deletes the pending-removal rows for (tag, trackId). */
    suspend fun cleanupPendingRemovalPositions(tag: Tag, trackId: Long)

    /** Batch variant of [cleanupPendingRemovalPositions]. */
    suspend fun cleanupPendingRemovalPositionsForTracks(tag: Tag, trackIds: Collection<Long>) {
        // distinct() keeps a repeated id from being cleaned twice. The loop runs one call per id
        // with no enclosing transaction, so if one call throws, the ids before it are already
        // cleaned.
        trackIds.distinct().forEach { trackId -> cleanupPendingRemovalPositions(tag, trackId) }
    }

    /** Deletes all pending-removal rows for items at [source]. */
    suspend fun deletePendingRemovalRowsForSource(source: Source)

    /** Promotes pending-addition rows for items at [source] to playlist positions. */
    suspend fun promotePendingAdditionsForSource(source: Source)

    /**
     * Returns the track-instance ids pending removal from the list [tagIdAtSource] at [source].
     */
    suspend fun pendingPlaylistRemovalIds(source: Source, tagIdAtSource: String): List<String>

    /** Links [tags] as cross-source siblings in the same link group. */
    suspend fun linkTags(tags: List<Tag>): Either<Marker, Unit>

    /**
     * Counterpart of linkTags; it takes a single tag and leaves the rest of its link group to the
     * implementation.
     */
    suspend fun unlinkTag(tag: Tag): Either<Marker, Unit>

    /** Reactive Flow of tags cross-source-linked to [tag]. */
    fun observeSiblingTags(tag: Tag): Flow<List<Tag>>

    /** Resolves the tags in an existing link group. */
    suspend fun getTagsByLinkGroupId(linkGroupId: Long): List<Tag>

    /** Removes [tag] from the track [trackId]. */
    suspend fun removeTagFromTracksPermanently(trackId: Long, tag: Tag): Either<Marker, Unit>

    /**
     * Permanently deletes the tag [idAtSource] at [source] from the local database.
     */
    suspend fun permanentlyDeleteTag(idAtSource: String, source: Source): Either<Marker, Unit>

    /** Soft-delete: marks [tag] as pending deletion without removing it. */
    suspend fun markTagAsPendingDeletion(tag: Tag): Either<Marker, Unit>

    /** Discards a local list whose creation was never completed.
     *  By default this falls back to a soft delete. */
    suspend fun discardPendingCreation(tag: Tag): Either<Marker, Unit> = markTagAsPendingDeletion(tag)

    /** Reverts [markTagAsPendingDeletion] so the tag reappears in all queries. */
    suspend fun restoreTag(tag: Tag): Either<Marker, Unit>

    /** Hard-deletes [tag] together with the tracks it leaves dangling. */
    suspend fun permanentlyDeleteTagAndDanglingTracks(tag: Tag): Either<Marker, Unit>

    /**
     * Hard-deletes the track [trackId] from the database.
     */
    suspend fun deleteTrackById(trackId: Long): Either<Marker, Unit>

    /**
     * Removes [source] from the track [trackId].
     */
    suspend fun removeSourceFromTrack(trackId: Long, source: TrackSource): Either<Marker, Unit>

    /** Delete all track data locally belonging to [source]. */
    suspend fun deleteSourceData(source: Source): Either<Marker, Unit>

    /**
     * Inserts or updates a track in the database based on the provided model.
     */
    suspend fun saveTrack(sourcedTrack: SourcedTrack): Either<Marker, Unit>

    /**
     * Adds album-level sources to an existing track. Unsupported by default.
     */
    suspend fun addAlbumSources(
        trackId: Long,
        sources: List<AlbumSource>
    ): Either<Marker, Unit> = Either.Left(Marker)

    /**
     * Adds one or more source-platform instances to an existing track.
     *
     * @param cover When non-null, this specific cover becomes active.
     */
    suspend fun attachPlatformInstancesToTrack(
        trackId: Long,
        sources: List<TrackSource>,
        cover: ImageItem? = null
    ): Either<Marker, Unit>

    /** Saves [tag]. */
    suspend fun saveTag(tag: Tag): Either<Marker, Unit>

    /** Update a tag row in place — counterpart to [saveTag] for re-writes. */
    suspend fun updateTag(tag: Tag): Either<Marker, Unit>

    /** Replaces the local tag [old] with [replacement]. */
    suspend fun replaceTag(
        old: Tag,
        replacement: Tag
    ): Either<Marker, Unit>

    /** Records a snapshot of the list [tagIdAtSource] at [source] for collection sync. */
    suspend fun recordSnapshotForCollectionSync(
        source: Source,
        tagIdAtSource: String,
        deleted: Boolean
    )

    /** Runs [block] without capturing its writes for collection sync. */
    suspend fun <T> withoutCollectionSyncCapture(
        block: suspend () -> T
    ): T

    /** Runs [block] in a write transaction; by default it is simply invoked. */
    suspend fun <T> inWriteTransaction(
        block: suspend () -> T
    ): T = block()

    /** Upsert an opaque, app-defined color for a track. */
    suspend fun upsertTrackColor(color: TrackColor)

    /**
     * Returns aggregate count stats for the given FilterNode and visibility scope.
     */
    suspend fun getQueryStats(
        filter: FilterNode?,
        scope: TrackVisibilityScope,
    ): Either<String, QueryStats>

    /** Stats for the tracks of [playlistTag] matching [sortFilter]. */
    suspend fun getPlaylistQueryStats(
        playlistTag: Tag,
        sortFilter: SortFilter? = null,
    ): Either<String, PlaylistQueryStats>

    /** Tag stats for the current filter. */
    suspend fun getTagsQueryStats(
        filter: FilterNode?,
    ): Either<String, TagQueryStats>

    suspend fun getTagsForTracks(trackIds: List<Long>): Either<String, List<Tag>>

    /**
     * Returns the tags common to every track in [trackIds].
     */
    suspend fun getCommonTagsForTracks(trackIds: List<Long>): Either<String, List<Tag>>

    /** Returns aggregate statistics for a specific [source]. */
    suspend fun getStats(source: Source): Either<String, SourceStats>

    /**
     * A failed getStats is read the same as zero counts, so an error reports "no data" rather than
     * surfacing.
     */
    suspend fun hasData(source: Source): Boolean {
        val stats = getStats(source).getOrNull()
        // Either count alone is enough: a source with tags but no tracks still has data.
        return stats != null && (stats.totalTracks > 0 || stats.totalTags > 0)
    }

    /**
     * Returns all tags associated with [source].
     */
    suspend fun getAllTagsForSource(source: Source): Either<String, List<Tag>>

    /**
     * Returns the trackIds that belong to [source].
     */
    suspend fun getTrackIdsBySourceInstance(source: Source): Either<Marker, List<Long>>

    /**
     * Returns the trackId already stored for [idAtSource] at [source],
     * or null if not imported yet.
     */
    suspend fun findTrackIdBySource(source: Source, idAtSource: String): Long?

    suspend fun findTrackIdsBySource(
        source: Source,
        idsAtSource: Collection<String>
    ): Map<String, Long> =
        idsAtSource.distinct().mapNotNull { idAtSource ->
            findTrackIdBySource(source, idAtSource)?.let { idAtSource to it }
        }.toMap()

    /** Loads tracks by local id; ids without a track are skipped. */
    suspend fun getTracksByIds(trackIds: Collection<Long>): Map<Long, EntangledTrack> =
        trackIds.distinct().mapNotNull { trackId ->
            getTrackById(trackId)?.let { trackId to it }
        }.toMap()

    /**
     * Returns ids of local tracks that may match [title] and [artists]. Empty by default.
     */
    suspend fun findTrackIdCandidates(title: String, artists: List<String>): List<Long> =
        emptyList()

    /**
     * Returns the sync identity of the local track [trackId], else null. Null by default.
     */
    suspend fun getTrackSyncId(trackId: Long): String? = null

    /**
     * Resolves the local track that the sync identity [syncId] names, else null. Null by default.
     */
    suspend fun findTrackIdBySyncId(syncId: String): Long? = null

    /**
     * Merges only missing enrichment fields into an existing catalog track. Populated fields are
     * preserved.
     */
    suspend fun enrichTrackMetadata(
        trackId: Long,
        releaseDate: LocalDate?,
        recordLabel: String?
    ): Boolean

    suspend fun findTracksNeedingAlbumEnrichment(source: Source): Map<String, String>

    /**
     * Empty by default, so callers must treat a key absent from the result as having no stored
     * metadata.
     */
    suspend fun getSourceTrackMetadata(
        source: Source,
        keys: Set<String>
    ): Map<String, Map<String, String>> = emptyMap()

    /**
     * Merges source-platform metadata into existing source tracks. Only keys in [replaceKeys]
     * may overwrite existing values. Returns 0 by default.
     */
    suspend fun addSourceTrackMetadata(
        source: Source,
        metadataByIdAtSource: Map<String, List<Metadata>>,
        replaceKeys: Set<String>
    ): Int = 0

    /**
     * Returns Bandcamp source tracks eligible for audio analysis backfill.
     * When [source] is provided, only tracks from that specific source are returned.
     */
    suspend fun findEligibleBandcampAudioAnalysisCandidates(
        source: Source.Bandcamp? = null
    ): List<TrackAudioAnalysisCandidate>

    suspend fun fillMissingSourceTrackAudioAnalysis(
        sourceTrackId: Long,
        bpm: Float?,
        key: String?
    ): Boolean

    suspend fun fillMissingTrackBpmKey(
        trackId: Long,
        bpm: Float?,
        key: String?
    ): Boolean

    suspend fun fillMissingTrackCover(
        trackId: Long,
        coverUrl: String
    ): Boolean

    suspend fun applyVisibilityUpdates(updates: List<PendingSourceVisibilityUpdate>)

    // --- Ordered Playlist Support ---

    suspend fun moveTrackInPlaylist(
        trackId: Long,
        trackIdAtSource: String,
        playlistTag: Tag,
        trackIdOccurrence: Int,
        beforeTrackId: Long?,
        beforeTrackIdAtSource: String?,
        beforeTrackIdOccurrence: Int
    ): Either<Marker, Unit>

    /** Applies [moves] in order, stopping at the first failure. */
    suspend fun moveTracksInPlaylist(
        playlistTag: Tag,
        moves: List<PlaylistMove>
    ): Either<Marker, Unit> {
        // Moves are applied in list order, each against the order the previous one left. An empty
        // list succeeds without any call.
        for (move in moves) {
            val result = moveTrackInPlaylist(
                move.trackId,
                move.trackIdAtSource,
                playlistTag,
                move.trackIdOccurrence,
                move.beforeTrackId,
                move.beforeTrackIdAtSource,
                move.beforeTrackIdOccurrence
            )
            // The failing Left is returned unchanged. This default does not undo the moves already
            // applied before it.
            if (result is Either.Left) return result
        }
        // Reached only when every move succeeded.
        return Either.Right(Unit)
    }

    /**
     * Entries are addressed by instance id plus the following entry. beforeTrackIdOccurrence picks
     * among repeats of that neighbour. removePlaylistEntryByPosition addresses an entry by index
     * instead.
     */
    suspend fun removePlaylistEntry(
        tag: Tag,
        trackId: Long,
        trackIdAtSource: String,
        beforeTrackId: Long?,
        beforeTrackIdAtSource: String?,
        beforeTrackIdOccurrence: Int
    ): Either<Marker, Unit>

    suspend fun removePlaylistEntryByPosition(
        tag: Tag,
        trackId: Long,
        position: Int
    ): Either<Marker, Unit>

    /**
     * occurrenceIndex selects which repeat of trackIdAtSource in the list gets the new addedAt. A
     * null addedAt is allowed.
     */
    suspend fun updatePlaylistEntryAddedAt(
        tag: Tag,
        trackId: Long,
        trackIdAtSource: String,
        addedAt: Instant?,
        occurrenceIndex: Int
    ): Either<Marker, Unit>

    suspend fun getPlaylistPositionsForTag(tag: Tag): List<SnapshotItem>

    /** Reactive stream of the tag's ordered track ids. Empty by default. */
    fun observePlaylistOrder(tag: Tag): Flow<List<Long>> = emptyFlow()

    /** Returns tag-instance snapshot rows for one tag, ordered by position. */
    suspend fun getTagInstancesForTag(tag: Tag): List<SnapshotItem>

    /**
     * items is stored as the full list for tag at source. playlistPositionsMatch can be used first
     * to skip an unchanged write, but its default always answers false.
     */
    suspend fun replacePlaylistPositions(
        tag: Tag,
        source: Source,
        items: List<SnapshotItem>
    )

    /** Whether the stored playlist positions of [tag] match [items]. False by default. */
    suspend fun playlistPositionsMatch(
        tag: Tag,
        items: List<SnapshotItem>
    ): Boolean = false

    suspend fun normalizeLinkedPlaylistOrder(tag: Tag)

    /**
     * primaryTrackId names the track the others in trackIds merge into. The merged track is
     * returned on success.
     */
    suspend fun mergeTracks(
        trackIds: List<Long>,
        primaryTrackId: Long
    ): Either<Marker, EntangledTrack>

    /**
     * Each spec pairs the ids to merge with their primary, matching mergeTracks' arguments.
     * onProgress is optional and takes two Int values.
     */
    suspend fun mergeTracksBatch(
        specs: List<Pair<List<Long>, Long>>,
        onProgress: ((Int, Int) -> Unit)?
    ): Int

    suspend fun unmergeTrack(trackId: Long): Either<Marker, Unit>

    suspend fun hasAnyTracks(): Boolean

    suspend fun hasAnyTags(): Boolean

    /**
     * observeListChanges maps each emission here into SourceListChange(it, null) by default. An
     * implementation overriding only one of the two must keep them consistent.
     */
    fun observeSourceChanges(): Flow<Long>

    /** Maps every source change to a list change event. */
    fun observeListChanges(): Flow<SourceListChange> =
        observeSourceChanges().map { SourceListChange(it, null) }

    /**
     * The default empty flow completes at once without emitting. Collectors therefore finish
     * immediately instead of waiting for key changes.
     */
    fun observeListKeyChanges(): Flow<ListKeyChange> = emptyFlow()

    /**
     * The before* arguments default to null. trackIdAtSource is nullable here, unlike in the batch
     * variant below.
     */
    suspend fun addOrRescopeTag(
        trackId: Long,
        trackIdAtSource: String?,
        tag: Tag,
        beforeTrackId: Long? = null,
        beforeTrackIdAtSource: String? = null
    ): Either<Marker, Unit>

    suspend fun addOrRescopeTagBatch(
        trackId: Long,
        instanceIds: List<String>,
        tag: Tag
    ): Either<Marker, Unit>

    /**
     * inboundPlatformSync defaults to false, so callers removing on behalf of a platform sync must
     * pass true explicitly.
     */
    suspend fun removeTag(
        trackId: Long,
        tag: Tag,
        trackIdAtSource: String = "",
        inboundPlatformSync: Boolean = false
    ): Either<Marker, Unit>

    suspend fun removeAllInstancesOfTag(trackId: Long, tag: Tag): Either<Marker, Unit>

    /**
     * addSyncedTracksToPlaylist is this call with inboundPlatformSync = true and default before*
     * arguments.
     */
    suspend fun addTagToTracks(
        tracks: List<TrackAddToTagRequest>,
        tag: Tag,
        beforeTrackId: Long? = null,
        beforeTrackIdAtSource: String? = null,
        beforeTrackIdOccurrence: Int = 0,
        inboundPlatformSync: Boolean = false
    ): Either<Marker, Unit>

    /** Adds tracks that came in from a platform sync to [tag]. */
    suspend fun addSyncedTracksToPlaylist(
        tracks: List<TrackAddToTagRequest>,
        tag: Tag
    ): Either<Marker, Unit> = addTagToTracks(tracks, tag, inboundPlatformSync = true)

    suspend fun stampLocalSavedAt(
        trackId: Long,
        tag: Tag,
        savedAt: Instant
    ): Either<Marker, Unit>

    /**
     * Empty by default. Paired with the no-op stampEstimatedAddedAts, an implementation that
     * overrides neither stores and reports no estimates.
     */
    suspend fun getEstimatedAddedAts(source: Source): Map<String, Instant> = emptyMap()

    /** No-op by default. */
    suspend fun stampEstimatedAddedAts(
        source: Source,
        addedAtByIdAtSource: Map<String, Instant>
    ) {
    }

    suspend fun removeTagFromTracks(trackIds: List<Long>, tag: Tag): Either<Marker, Unit>

    suspend fun createNewTag(
        name: String,
        sources: List<Source>,
        type: TagType,
        creationTargets: List<ListCreationTarget>
    ): Either<Marker, List<Tag>>

    /**
     * Null means no track with this id. getTracksByIds relies on that to skip the id.
     */
    suspend fun getTrackById(trackId: Long): EntangledTrack?

    fun observeTrackById(trackId: Long): Flow<EntangledTrack?>

    /**
     * Null when no tag matches idAtSource at source.
     */
    suspend fun getTag(idAtSource: String, source: Source): Tag?

    fun observeTag(idAtSource: String, source: Source): Flow<Tag?>

    suspend fun resolveDefaultTags(tagIds: List<DefaultTagId>): Either<Marker, List<Tag>>

    suspend fun getTracksPage(
        filter: FilterNode,
        limit: Int,
        offset: Int
    ): Either<String, List<EntangledTrack>>

    /**
     * Page of ids for sortFilter. limit and offset are passed through to the implementation.
     */
    suspend fun getTrackIdsPage(
        sortFilter: SortFilter,
        limit: Int,
        offset: Int
    ): Either<String, List<Long>>

    /**
     * The default getTrackIdsForQueryPage loads this whole list and slices it. For example, offset
     * 40 and limit 20 return entries 40 to 59, and an offset past the end yields an empty page.
     * Its cost therefore grows with the full result, not the page size, and a Left passes through
     * unchanged.
     */
    suspend fun getAllTrackIdsForQuery(sortFilter: SortFilter): Either<String, List<Long>>

    /** Pages over [getAllTrackIdsForQuery]. */
    suspend fun getTrackIdsForQueryPage(
        sortFilter: SortFilter,
        limit: Int,
        offset: Int
    ): Either<String, List<Long>> =
        getAllTrackIdsForQuery(sortFilter).map { ids -> ids.drop(offset).take(limit) }

    /**
     * The paging default below slices this full list the same way as getTrackIdsForQueryPage, with
     * the same cost and Left pass-through.
     */
    suspend fun getAllPlaylistOccurrenceKeys(
        playlistTag: Tag,
        sortFilter: SortFilter
    ): Either<String, List<PlaylistOccurrenceKey>>

    /** Pages over [getAllPlaylistOccurrenceKeys]. */
    suspend fun getPlaylistOccurrenceKeysPage(
        playlistTag: Tag,
        sortFilter: SortFilter,
        limit: Int,
        offset: Int
    ): Either<String, List<PlaylistOccurrenceKey>> =
        getAllPlaylistOccurrenceKeys(playlistTag, sortFilter).map { keys -> keys.drop(offset).take(limit) }

    /**
     * A null filter is accepted here, unlike getTrackCount, which requires one.
     */
    suspend fun getScopeTrackIds(
        filter: FilterNode?,
        scope: TrackVisibilityScope
    ): Either<String, List<Long>>

    suspend fun getTrackCount(filter: FilterNode): Either<String, Int>

    /**
     * scope defaults to TrackVisibilityScope.VisibleOnly, so a wider scope must be passed
     * explicitly. Unlike most queries here, the result is a plain Set with no Either for failures.
     */
    suspend fun searchTrackIdsByPhase(
        query: String,
        category: FilterCategory,
        filter: FilterNode?,
        scope: TrackVisibilityScope = TrackVisibilityScope.VisibleOnly
    ): Set<Long>

    suspend fun getTrackAttributePresence(): TrackAttributePresence

    fun observeTrackColors(): Flow<List<TrackColor>>

    fun observeLinkedPlaylistUnionCount(linkGroupId: Long): Flow<Int>

    fun observeTagAvailableCount(tag: Tag): Flow<Int>

    fun observeLinkedTagUnionCount(linkGroupId: Long): Flow<Int>

    /**
     * The track instance is addressed by sourceType, sourceId and idAtSource rather than by local
     * trackId.
     */
    suspend fun setTrackUserVisibilityOverride(
        sourceType: SourceType,
        sourceId: Long,
        idAtSource: String,
        override: UserVisibilityOverride
    ): Either<Marker, Unit>

    /**
     * List-level counterpart of setTrackUserVisibilityOverride, addressed by tag.
     */
    suspend fun setListUserVisibilityOverride(
        tag: Tag,
        override: UserVisibilityOverride
    ): Either<Marker, Unit>
}
