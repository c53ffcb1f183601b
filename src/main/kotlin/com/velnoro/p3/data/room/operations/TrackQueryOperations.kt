/*
 * Reads tracks for the library by turning filter trees into raw SQL with FilterQueryBuilder,
 * running it through the Room DAOs and hydrating rows into EntangledTrack values with
 * EntityBuilders. Most suspend reads return an Either, or a null, empty or false fallback, after
 * logging the failure, and always rethrow coroutine cancellation. Each query reads the current
 * value of the shared readMode StateFlow when it is built. The paged reads wrap a Paging3 Pager in
 * a PagingRefresher whose factory registers every new source in a LivePagingSources, and a
 * read-mode change invalidates those sources. Playlist statistics use hand-written SQL over
 * playlist position rows, assembled from the pieces that the filter builder produces.
 */
package com.velnoro.p3.data.room.operations

import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.room3.RoomRawQuery

import arrow.core.Either

import com.velnoro.app.domain.filtering.FilterCategory
import com.velnoro.app.domain.filtering.FilterGroup
import com.velnoro.app.domain.filtering.FilterNode
import com.velnoro.app.domain.filtering.ContainsFilter
import com.velnoro.app.domain.filtering.EqualsFilter
import com.velnoro.app.domain.filtering.HasAllTagsFilter
import com.velnoro.app.domain.filtering.HasAnyTagFilter
import com.velnoro.app.domain.filtering.LogicalOperator
import com.velnoro.app.domain.filtering.NotFilter
import com.velnoro.app.domain.filtering.SortFilter
import com.velnoro.app.domain.filtering.TrackIdFilterExtractor
import com.velnoro.app.platform.features.isConfigured
import com.velnoro.djlibrary.domain.core.DataTopicSets
import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.djlibrary.domain.core.Marker
import com.velnoro.djlibrary.domain.core.PagingRefresher
import com.velnoro.djlibrary.domain.core.PagingStats
import com.velnoro.djlibrary.domain.core.PlaylistOccurrenceKey
import com.velnoro.djlibrary.domain.core.PlaylistQueryStats
import com.velnoro.djlibrary.domain.core.PlaylistRow
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TopicObserver
import com.velnoro.djlibrary.domain.core.TrackAttributePresence
import com.velnoro.djlibrary.domain.core.TrackVisibilityScope
import com.velnoro.domain.merge.normalizeText
import com.velnoro.p3.data.room.FilterQueryBuilder
import com.velnoro.p3.data.room.bindTypedArgs
import com.velnoro.p3.data.room.toDbKey
import com.velnoro.p3.data.room.cache.FilterResultCache
import com.velnoro.p3.data.room.cache.cacheKey
import com.velnoro.p3.data.room.components.EntityBuilders
import com.velnoro.p3.data.room.components.FilterHelper
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.mappers.toEntity
import com.velnoro.p3.data.room.migration.ReadMode
import com.velnoro.p3.data.room.paging.FilteredTrackPagingSource
import com.velnoro.p3.data.room.paging.LivePagingSources
import com.velnoro.p3.data.room.paging.PlaylistQuerySqlBuilder
import com.velnoro.p3.data.room.paging.PlaylistTrackPagingSource
import com.velnoro.p3.logging.Logger2

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest

import kotlin.time.Duration
import kotlin.time.TimeSource

/**
 * Track query and enumeration operations.
 *
 * Owns filtered/sorted reads, paging, by-id and by-source lookups, stats, presence,
 * and entanglement candidate lookups. Entity building is delegated to
 * [EntityBuilders]; read mode flips invalidate live paging via
 * [invalidatePagingOnReadModeFlip].
 */
class TrackQueryOperations internal constructor(
    private val trackDao: TrackDao,
    private val sourceTrackDao: SourceTrackDao,
    internal val sourceTrackTagDao: SourceTrackTagDao,
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val filterHelper: FilterHelper,
    private val entityBuilders: EntityBuilders,
    private val logger: Logger2,
    private val filterResultCache: FilterResultCache,
    private val dataChanges: TopicObserver,
    private val readMode: StateFlow<ReadMode> = MutableStateFlow(ReadMode.Current),
) {
    /**
     * Constants shared by the batched lookups and the logger calls.
     */
    companion object {
        /**
         * Maximum number of ids sent in one DAO call by getTracksByIds and findTrackIdsBySource.
         * For example, 1,200 distinct ids become three calls of 500, 500 and 200.
         */
        private const val LOOKUP_BATCH = 500
        /**
         * Tag passed to every logger call in this class.
         */
        private const val TAG = "TrackQueryOperations"
    }

    // ===== PUBLIC API =====

    /**
     * Returns every track matching [filter], unpaged.
     */
    suspend fun getAllTracks(filter: FilterNode): Either<String, List<EntangledTrack>> =
        try {
            // No visibilityScope is passed here, so the builder's default scope applies. The read
            // mode is taken as it stands at call time.
            val builder = FilterQueryBuilder(
                readMode = readMode.value,
            )
            // A null sortBy leaves ordering to the builder. Int.MAX_VALUE as the limit with offset
            // 0 asks for every matching row in a single query.
            val query = builder.buildLoadQuery(filter, sortBy = null, limit = Int.MAX_VALUE, offset = 0)
            // Executes the generated SQL and returns track entities, not yet hydrated.
            val entities = trackDao.getTracksRaw(query)
            // Hydrates rows one at a time with buildEntangledTrack, unlike getTracksPage, which
            // uses the batch builder.
            Either.Right(entities.map { entityBuilders.buildEntangledTrack(it) })
        } catch (e: Exception) {
            // CancellationException is an Exception subclass, so it must be rethrown here or a
            // cancelled coroutine would turn into an ordinary Left result.
            if (e is CancellationException) throw e
            // The message is built lazily inside the lambda.
            logger.errorWithThrowable(TAG, e) { "getAllTracks failed: ${e.message}" }
            // Falls back to a fixed text when the exception carries no message.
            Either.Left(e.message ?: "Unknown error")
        }

    /**
     * Get all tracks for a source — equality match on the sourceId property,
     * routed through [getAllTracks].
     */
    suspend fun getAllTracksBySource(source: Source): Either<String, List<EntangledTrack>> =
        getAllTracks(EqualsFilter("sourceId", source.id))

    /**
     * One-shot lookup of track ids for the supplied tags via a single grouped DAO read,
     * returning the per-input-tag id set. Tags whose facet has no rows map to an empty set.
     */
    suspend fun getTrackIdsByTags(tags: List<Tag>): Map<Tag, Set<Long>> {
        // An early return skips reading the whole membership table when no tags were asked for.
        if (tags.isEmpty()) return emptyMap()
        // Loads every tag membership row in the database, not only rows for the requested tags, so
        // the cost grows with the total number of memberships.
        val rows = trackDao.getTagMembershipTrackIds()
        // Builds a map from (tagSource, sourceId, tagIdAtSource) to the track ids carrying that
        // facet.
        val byFacet = rows.groupBy(
            keySelector = { Triple(it.tagSource, it.sourceId, it.tagIdAtSource) },
            valueTransform = { it.trackId },
        )
        // Each requested tag is turned into a key with the same field order and entity type as the
        // row keys. Otherwise the Triple equality would never match. For example, a tag from
        // source id 7 with id "p1" looks up Triple(type, 7, "p1"). Duplicate input tags collapse
        // into one map key.
        return tags.associateWith { tag ->
            val facetKey = Triple(
                tag.source.source.type.toEntity(),
                tag.source.source.id,
                tag.source.id,
            )
            // toSet drops repeated ids when a track appears more than once under the same facet.
            byFacet[facetKey]?.toSet() ?: emptySet()
        }
    }

    /**
     * Observes the tracks carrying [tag] and rebuilds them whenever the tag's tracks
     * or the read mode change.
     */
    fun getAllTracksByTag(tag: Tag): Flow<List<EntangledTrack>> {
        // The DAO flow emits the entities for this tag whenever its tables change. Combining with
        // readMode also rebuilds the list when only the mode changes. Because readMode is a
        // StateFlow, combine never waits for it to emit a first value. flowOn moves the hydration
        // onto Dispatchers.Default.
        return trackDao.observeTracksByTag(
            tagSource = tag.source.source.type.toEntity(),
            sourceId = tag.source.source.id,
            tagIdAtSource = tag.source.id,
        )
            .combine(readMode) { entities, _ -> entities.map { entityBuilders.buildEntangledTrack(it) } }
            .flowOn(Dispatchers.Default)
    }

    /**
     * Paged tracks against the local DB, backed by [FilteredTrackPagingSource].
     */
    fun getPagedTracks(
        sortFilter: SortFilter? = null,
        prefetchScope: CoroutineScope? = null,
    ): PagingRefresher<EntangledTrack> {
        // The timing mark is only taken when isConfigured() is true. Otherwise null is handed to
        // each paging source as its rebuild start.
        val start = if (isConfigured()) TimeSource.Monotonic.markNow() else null
        // The trace label truncates the filter's cache key to 96 characters. It stays an empty
        // string when isConfigured() is false.
        val loadKey = if (isConfigured()) {
            "filterKey=${sortFilter?.filterNode.cacheKey().take(96)} sortBy=${sortFilter?.sortBy} sortDirection=${sortFilter?.sortDirection}"
        } else ""
        // Overwritten by every factory call, so activateDeferredQueryStats always reaches the most
        // recently created source.
        var pagingSource: FilteredTrackPagingSource? = null
        // Collects every paging source this pager creates, so invalidation and read cancellation
        // reach all live generations.
        val livePagingSources = LivePagingSources()
        // One stats flow is shared by all generations of the paging source. It stays null until a
        // source publishes stats.
        val statsFlow = MutableStateFlow<PagingStats?>(null)
        // Pages of 30 with a prefetch distance of 15. Placeholders are enabled and maxSize is
        // unbounded, so loaded pages are never dropped. A jump of more than 300 items past loaded
        // data makes Paging refresh at the new position instead of loading pages in sequence. The
        // factory runs again after each invalidation, so readMode.value is re-read for every new
        // source.
        val pager = Pager(
            config = PagingConfig(
                pageSize = 30,
                prefetchDistance = 15,
                enablePlaceholders = true,
                initialLoadSize = 30,
                maxSize = Integer.MAX_VALUE,
                jumpThreshold = 300,
            ),
            pagingSourceFactory = {
                FilteredTrackPagingSource(
                    trackDao = trackDao,
                    sortFilter = sortFilter ?: SortFilter(),
                    filterHelper = filterHelper,
                    entityBuilders = entityBuilders,
                    queryStatsState = statsFlow,
                    filterResultCache = filterResultCache,
                    readMode = readMode.value,
                    backgroundStatsScope = prefetchScope,
                    pagingRebuildStartedAt = start,
                    pagingTraceLabel = loadKey,
                ).also { pagingSource = it; livePagingSources.register(it) }
            },
        )
        // When the read mode flips, the live Paging3 cursor must be invalidated so the
        // new cursor reads with the newly selected mode — independent of any data-change signal.
        return PagingRefresher(
            pagingData = invalidatePagingOnReadModeFlip(pager.flow) { livePagingSources.invalidateAll() },
            currentSource = { livePagingSources.mostRecent() },
            changes = dataChanges.observe(DataTopicSets.baseTopics),
            dataVersion = { dataChanges.version(DataTopicSets.baseTopics) },
            queryStats = statsFlow,
            activateDeferredQueryStats = { pagingSource?.activateDeferredStats() },
            cancelActiveReads = { livePagingSources.cancelActiveReadsAll() },
            invalidateAllSources = { livePagingSources.invalidateAll() },
        )
    }

    /**
     * Playlist-position-backed rows for source/playlist detail.
     */
    fun getPagedPlaylistTracks(
        tag: Tag,
        sortFilter: SortFilter? = null,
        prefetchScope: CoroutineScope? = null,
    ): PagingRefresher<PlaylistRow> {
        // The playlist key and owning source are computed once, outside the factory, so every
        // paging generation queries the same playlist.
        val tagDbKey = tag.toDbKey()
        val sourceKey = tag.source.source
        // Holds the latest source so activateDeferredQueryStats targets the current generation.
        var pagingSource: PlaylistTrackPagingSource? = null
        // Each call gets its own registry and stats flow, independent of getPagedTracks.
        val livePagingSources = LivePagingSources()
        val statsFlow = MutableStateFlow<PagingStats?>(null)
        // Same page, prefetch and size settings as getPagedTracks but without a jumpThreshold, so
        // Paging's default applies. Linked equivalent tags are included only when the tag belongs
        // to a link group.
        val pager = Pager(
            config = PagingConfig(
                pageSize = 30,
                prefetchDistance = 15,
                enablePlaceholders = true,
                initialLoadSize = 30,
                maxSize = Integer.MAX_VALUE,
            ),
            pagingSourceFactory = {
                PlaylistTrackPagingSource(
                    tagDbKey = tagDbKey,
                    sourceKey = sourceKey,
                    positionDao = sourceTrackPlaylistPositionDao,
                    trackDao = trackDao,
                    entityBuilders = entityBuilders,
                    filterHelper = filterHelper,
                    sortFilter = sortFilter ?: SortFilter(),
                    statsFlow = statsFlow,
                    readMode = readMode.value,
                    includeLinkedEquivalentTags = tag.linkGroupId != null,
                    prefetchScope = prefetchScope,
                ).also { pagingSource = it; livePagingSources.register(it) }
            },
        )
        // Observes orderedTopics instead of baseTopics, so changes in that topic set, not the base
        // one, signal this refresher.
        return PagingRefresher(
            pagingData = invalidatePagingOnReadModeFlip(pager.flow) { livePagingSources.invalidateAll() },
            currentSource = { livePagingSources.mostRecent() },
            changes = dataChanges.observe(DataTopicSets.orderedTopics),
            dataVersion = { dataChanges.version(DataTopicSets.orderedTopics) },
            queryStats = statsFlow,
            activateDeferredQueryStats = { pagingSource?.activateDeferredStats() },
            cancelActiveReads = { livePagingSources.cancelActiveReadsAll() },
            invalidateAllSources = { livePagingSources.invalidateAll() },
        )
    }

    /**
     * Playlist-aware aggregate stats. Totals count playlist position rows; availability
     * counts rows from the playlist's own source with a non-empty id at source; the
     * duplicate count is the larger of the per-track and per-source-identity counts.
     */
    suspend fun getPlaylistQueryStats(
        tag: Tag,
        sortFilter: SortFilter? = null,
    ): Either<String, PlaylistQueryStats> =
        try {
            // Converts the domain tag into the database key whose three parts scope the position
            // rows.
            val tagDbKey = tag.toDbKey()
            // Removes filter nodes that only restate this playlist's own tag. Every stats query
            // already limits rows to the playlist through the stpp columns. Stripping runs on the
            // unexpanded tree, so only the exact current tag string is matched.
            val scopedFilter = sortFilter?.filterNode
                .withoutPlaylistScope(
                    tagSource = tagDbKey.tagSource.name,
                    sourceId = tagDbKey.sourceId,
                    tagIdAtSource = tagDbKey.tagIdAtSource,
                )
            // Expands linked-tag filters after stripping, so the expanded tree can still contain
            // linked equivalents.
            val effectiveFilter = filterHelper.expandLinkedTagFilters(scopedFilter)

            // Splits any explicit track-id set out of the filter. trackIds is null when the filter
            // has none, and remainingFilter holds the rest.
            val extraction = TrackIdFilterExtractor.extractTrackIds(effectiveFilter)
            // Uses the default visibility scope, with the read mode taken at call time.
            val baseBuilder = FilterQueryBuilder(
                readMode = readMode.value,
            )
            // The CTE supplies a SQL prefix, a predicate and its arguments, and is only built when
            // ids were extracted.
            val trackIdCte = extraction.trackIds?.let(baseBuilder::buildTrackIdCte)
            // May yield blank SQL. playlistStatsWhere then omits the clause.
            val trackWhere = baseBuilder.buildTrackWhereClause(extraction.remainingFilter)
            // Bundles the SQL pieces and their arguments. The three playlistArgs fill the stpp
            // tag_source, source_id and tag_id_at_source placeholders in that order.
            val filterSql = PlaylistStatsFilterSql(
                ctePrefix = trackIdCte?.sqlPrefix.orEmpty(),
                whereClause = trackWhere,
                trackIdPredicate = trackIdCte?.predicate,
                trackIdArgs = trackIdCte?.args ?: emptyList(),
                playlistArgs = listOf(tagDbKey.tagSource.name, tagDbKey.sourceId, tagDbKey.tagIdAtSource),
            )

            // The four stats queries run one after another, each with the same filter SQL and
            // argument list.
            val total = trackDao.getQueryStatsRaw(buildPlaylistTotalStatsQuery(filterSql))
            // Counts only rows whose source track belongs to the playlist's own source and has a
            // non-empty id at source.
            val available = trackDao.getQueryStatsRaw(
                buildPlaylistAvailableStatsQuery(
                    filterSql = filterSql,
                    tagSource = tagDbKey.tagSource.name,
                    sourceId = tagDbKey.sourceId,
                ),
            )
            // Counts surplus rows per parent track. A track at positions 1, 4 and 9 adds 2.
            val rowDuplicates = trackDao.getQueryStatsRaw(
                buildPlaylistDuplicateStatsQuery(filterSql, groupBySourceIdentity = false),
            )
            // Counts surplus rows per (source_type, source_id, id_at_source). Rows with an empty
            // id at source are excluded.
            val sourceIdentityDuplicates = trackDao.getQueryStatsRaw(
                buildPlaylistDuplicateStatsQuery(filterSql, groupBySourceIdentity = true),
            )

            // The duplicate figure is the larger of the two counts. For example, a per-track count
            // of 2 and an identity count of 1 reports 2. The duplicate queries return a fixed 0
            // duration, which is not used.
            Either.Right(
                PlaylistQueryStats(
                    totalEntryCount = total.totalTrackCount,
                    totalDuration = total.totalDuration,
                    availableEntryCount = available.totalTrackCount,
                    availableDuration = available.totalDuration,
                    duplicateCount = maxOf(
                        rowDuplicates.totalTrackCount,
                        sourceIdentityDuplicates.totalTrackCount,
                    ),
                ),
            )
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            logger.errorWithThrowable(TAG, e) { "getPlaylistQueryStats failed: ${e.message}" }
            // Any failure in the four queries yields one Left, with no partial stats.
            Either.Left(e.message ?: "Unknown error")
        }

    /**
     * Get tracks by source + directory path.
     */
    suspend fun getAllTracksBySourceAndDirectory(
        source: Source,
        directory: String,
    ): Either<String, List<EntangledTrack>> =
        try {
            // Returns the parent ids of this source's tracks whose path matches the directory
            // passed as pathPrefix. The matching rule lives in the DAO.
            val parentTrackIds = sourceTrackDao.getParentTrackIdsBySourceIdAndPath(
                sourceId = source.id,
                pathPrefix = directory,
            )

            // Hydrates each id separately through getTrackById, so there is one build call per id.
            // Ids whose track cannot be built are dropped by mapNotNull.
            val tracks = Either.Right(
                parentTrackIds.mapNotNull { parentTrackId ->
                    getTrackById(parentTrackId)
                },
            )
            tracks
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            logger.errorWithThrowable(TAG, e) { "Error fetching tracks by source and directory: ${e.message}" }
            // Uses its own fallback text instead of "Unknown error" when the exception has no
            // message.
            Either.Left(e.message ?: "Error fetching tracks by source and directory")
        }

    /**
     * Returns all (id_at_source, track_id) pairs for a given source.
     */
    suspend fun getTrackIdsAtSource(source: Source): List<Pair<String, Long>> {
        // The domain source type is converted to the entity enum so it can be compared with the
        // stored rows.
        val sourceType = source.type.toEntity()
        // Rows sharing the source id but of a different source type are filtered out. The result
        // pairs each idAtSource with its parent track id.
        return sourceTrackDao.getBySourceId(source.id)
            .filter { it.sourceType == sourceType }
            .map { it.idAtSource to it.parentTrackId }
    }

    /**
     * Get track IDs by source using the sourceTracks table.
     */
    suspend fun getTrackIdsBySourceInstance(source: Source): Either<Marker, List<Long>> =
        try {
            // Unlike getTrackIdsAtSource, this does not filter rows by source type.
            val trackIds = sourceTrackDao.getParentTrackIdsBySourceId(source.id)
            Either.Right(trackIds)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            logger.errorWithThrowable(TAG, e) { "getTrackIdsBySourceInstance failed: ${e.message}" }
            // Marker carries no detail, so the cause only appears in the log.
            Either.Left(Marker)
        }

    /**
     * Find existing track IDs that may match the provided title and artists,
     * compared in normalized form.
     */
    suspend fun findTrackIdCandidates(
        title: String,
        artists: List<String>,
    ): List<Long> {
        // Only returns early when both inputs are empty. A blank title with some artists still
        // queries.
        if (title.isBlank() && artists.isEmpty()) return emptyList()
        // Title and artists pass through normalizeText so the DAO compares normalised values on
        // both sides.
        val normTitle = title.normalizeText()
        val normArtists = artists.map { it.normalizeText() }
        // -1L is passed as the excluded track id.
        return trackDao.getEntanglementCandidates(
            excludeTrackId = -1L,
            normalisedTitle = normTitle,
            normalisedArtistNames = normArtists,
        )
    }

    /**
     * Returns the sync id for a parent track, or null if the track doesn't
     * exist or has no non-blank sync id.
     */
    suspend fun getTrackSyncId(trackId: Long): String? =
        trackDao.getTrackById(trackId)?.syncId?.takeIf { it.isNotBlank() }

    /**
     * Looks up the parent track id for a sync id; null for a blank sync id or no match.
     */
    suspend fun findTrackIdBySyncId(syncId: String): Long? {
        // A blank sync id returns null without a query. A non-blank value is passed exactly as
        // given, without trimming.
        val normalized = syncId.takeIf { it.isNotBlank() } ?: return null
        return trackDao.getTrackBySyncId(normalized)?.trackId
    }

    /**
     * Resolves one source track, identified by source type, source id and id at source, to its
     * parent track id. Returns null when no row exists and also when the DAO throws, after
     * logging.
     */
    suspend fun findTrackIdBySource(source: Source, idAtSource: String): Long? {
        return try {
            sourceTrackDao.getBySourceAndIdAtSource(
                sourceType = source.type.toEntity(),
                sourceId = source.id,
                idAtSource = idAtSource,
            )?.parentTrackId
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            logger.errorWithThrowable(TAG, e) { "findTrackIdBySource failed: ${e.message}" }
            null
        }
    }

    /**
     * Returns the id_at_source of a RekordboxFile-type source_track row for
     * this parent track, or null if no such row exists.
     */
    suspend fun findRekordboxFileRootId(trackId: Long): String? {
        return try {
            val sourceTracks = sourceTrackDao.getByParentTrackId(trackId)
            // Compares the enum's name string with "RekordboxFile". When several rows match, the
            // first one in DAO order wins.
            sourceTracks.firstOrNull { it.sourceType.name == "RekordboxFile" }?.idAtSource
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            logger.errorWithThrowable(TAG, e) { "findRekordboxFileRootId failed: ${e.message}" }
            null
        }
    }

    /**
     * Observe a single track by ID reactively. Emits the current track once, then
     * rebuilds it whenever the track row, its source-track rows, the tags on those
     * source tracks or the read mode change.
     */
    fun observeTrackById(trackId: Long): Flow<EntangledTrack?> = flow {
        // Re-emits on changes to the track row itself.
        val trackEntityFlow = trackDao.observeTrackById(trackId)
        // Emits the source-track rows of this parent. This drives both the rebuild and the tag
        // subscription below.
        val sourceTracksFlow = sourceTrackDao.observeByParentTrackId(trackId)
        // Only a change in the set of source tracks re-subscribes their tag rows.
        val instanceTagsFlow = sourceTracksFlow
            .map { instances -> instances.map { it.id }.toSet() }
            .distinctUntilChanged()
            .flatMapLatest { pks -> sourceTrackTagDao.observeBySourceTrackIds(pks.toList()) }
        // Emits the current snapshot right away so the first value does not wait for the combined
        // flows and the debounce. Collectors may then see the same track again once the combined
        // flow settles.
        emit(trackDao.getTrackById(trackId)?.let { entityBuilders.buildEntangledTrack(it) })
        // Debounce coalesces bursts of changes; mapLatest cancels any in-flight rebuild.
        combine(
            trackEntityFlow,
            sourceTracksFlow,
            instanceTagsFlow,
            readMode,
        ) { track, _, _, _ -> track }
            .debounce(150L)
            .mapLatest { track -> track?.let { entityBuilders.buildEntangledTrack(it) } }
            .collect { emit(it) }
    }.flowOn(Dispatchers.Default)

    /**
     * Get a single track by ID.
     */
    suspend fun getTrackById(trackId: Long): EntangledTrack? =
        entityBuilders.buildEntangledTrack(trackId)

    /**
     * Bulk track lookup by ID. Chunks the distinct id list at LOOKUP_BATCH and
     * fetches per batch.
     */
    suspend fun getTracksByIds(trackIds: Collection<Long>): Map<Long, EntangledTrack> {
        // Chunking keeps each DAO call to at most LOOKUP_BATCH bound ids. distinct() avoids
        // fetching the same id twice.
        val results = mutableListOf<EntangledTrack>()
        for (batch in trackIds.distinct().chunked(LOOKUP_BATCH)) {
            // Each batch is hydrated with the batch builder instead of per-track builds.
            results.addAll(entityBuilders.buildEntangledTracks(trackDao.getTracksByIds(batch)))
        }
        // Keyed by trackId. Requested ids with no stored track are absent from the map.
        return results.associateBy { it.trackId }
    }

    /**
     * Bulk source-scoped id_at_source → parent track_id lookup. Mirrors
     * [findTrackIdBySource] for N ids at once: chunks at LOOKUP_BATCH and keeps the
     * first match per id. IDs without an existing source_track row are absent from the
     * result map. Failures are logged and an empty map returned.
     */
    suspend fun findTrackIdsBySource(
        source: Source,
        idsAtSource: Collection<String>,
    ): Map<String, Long> {
        // The whole loop is inside one try, so a failure in any batch discards the results of
        // earlier batches and returns an empty map.
        return try {
            val result = HashMap<String, Long>()
            // Duplicate ids are removed before chunking. Chunks hold at most LOOKUP_BATCH ids.
            for (batch in idsAtSource.distinct().chunked(LOOKUP_BATCH)) {
                val rows = sourceTrackDao.getBySourceAndIdsAtSource(
                    sourceType = source.type.toEntity(),
                    sourceId = source.id,
                    idsAtSource = batch,
                )
                for (row in rows) {
                    // First match wins. If the DAO returns two rows for "a1" with parents 10 then
                    // 12, "a1" maps to 10, including across batches.
                    if (!result.containsKey(row.idAtSource)) {
                        result[row.idAtSource] = row.parentTrackId
                    }
                }
            }
            result
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            logger.errorWithThrowable(TAG, e) { "findTrackIdsBySource failed: ${e.message}" }
            emptyMap()
        }
    }

    /**
     * True if at least one parent track exists in the library; false on failure.
     */
    suspend fun hasAnyTracks(): Boolean =
        try { trackDao.countTracks() > 0 } catch (e: CancellationException) { throw e } catch (_: Throwable) { false }

    /**
     * Get one page of tracks matching the filter.
     * Uses raw SQL built from the FilterNode tree — SQLite handles pagination.
     */
    suspend fun getTracksPage(
        filter: FilterNode,
        limit: Int,
        offset: Int,
    ): Either<String, List<EntangledTrack>> =
        try {
            // Uses the default visibility scope and no linked-tag expansion.
            val builder = FilterQueryBuilder(readMode = readMode.value)
            // limit and offset become the SQL paging window. For example, limit 50 with offset 100
            // returns rows 101 to 150 in the builder's default order.
            val query = builder.buildLoadQuery(filter, sortBy = null, limit = limit, offset = offset)
            val entities = trackDao.getTracksRaw(query)
            // Hydrates the whole page with one batch build call.
            Either.Right(entityBuilders.buildEntangledTracks(entities))
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            logger.errorWithThrowable(TAG, e) { "getTracksPage failed: ${e.message}" }
            Either.Left(e.message ?: "Unknown error")
        }

    /**
     * Get one page of track IDs matching the filter, sorted.
     * Lightweight query — returns only IDs, no full entity rebuild.
     */
    suspend fun getTrackIdsPage(
        sortFilter: SortFilter,
        limit: Int,
        offset: Int,
    ): Either<String, List<Long>> =
        try {
            // Unlike getTracksPage, this passes the sortFilter's visibility scope to the builder.
            val builder = FilterQueryBuilder(
                readMode = readMode.value,
                visibilityScope = sortFilter.visibilityScope,
            )
            // Arguments are positional: filter, sortBy, sortDirection, limit, offset.
            val query = builder.buildLoadQuery(
                sortFilter.filterNode, sortFilter.sortBy, sortFilter.sortDirection, limit, offset,
            )
            val entities = trackDao.getTracksRaw(query)
            // Only trackId is read from each entity. No EntangledTrack is built.
            Either.Right(entities.map { it.trackId })
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            logger.errorWithThrowable(TAG, e) { "getTrackIdsPage failed: ${e.message}" }
            Either.Left(e.message ?: "Unknown error")
        }

    /**
     * Get all track IDs matching a filter and sort.
     * Returns only the IDs — no entity hydration.
     * Optional [limit]/[offset] bound the returned ID set.
     */
    suspend fun getAllTrackIdsForQuery(
        sortFilter: SortFilter,
        limit: Int = Int.MAX_VALUE,
        offset: Int = 0,
    ): Either<String, List<Long>> =
        try {
            // Expands linked-tag filters before extraction. getTrackIdsPage does not, so the two
            // can return different id sets for the same sortFilter.
            val expanded = filterHelper.expandLinkedTagFilters(sortFilter.filterNode)
            // Pulls out any explicit track-id set so it can be queried through the dedicated id
            // path.
            val extraction = TrackIdFilterExtractor.extractTrackIds(expanded)
            val builder = FilterQueryBuilder(
                readMode = readMode.value,
                visibilityScope = sortFilter.visibilityScope,
            )
            // With extracted ids, the id-based query is used with only the remaining filter.
            // Otherwise the whole expanded tree is used. Sort, scope and the limit/offset window
            // are the same in both paths.
            val query = extraction.trackIds?.let { ids ->
                builder.buildLoadQueryWithTrackIds(
                    trackIds = ids,
                    remainingFilter = extraction.remainingFilter,
                    sortBy = sortFilter.sortBy,
                    sortDirection = sortFilter.sortDirection,
                    limit = limit,
                    offset = offset,
                )
            } ?: builder.buildLoadQuery(
                filterNode = expanded,
                sortBy = sortFilter.sortBy,
                sortDirection = sortFilter.sortDirection,
                limit = limit,
                offset = offset,
            )
            Either.Right(trackDao.getTracksRaw(query).map { it.trackId })
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            logger.errorWithThrowable(TAG, e) { "getAllTrackIdsForQuery failed: ${e.message}" }
            Either.Left(e.message ?: "Unknown error")
        }

    /**
     * Lightweight: fetch all playlist occurrence keys (source + tag id + track id + position)
     * for a tag. Applies the same filter as paging but returns only the minimal fields
     * needed to build [PlaylistOccurrenceKey] entries.
     */
    suspend fun getAllPlaylistOccurrenceKeys(
        tag: Tag,
        sortFilter: SortFilter,
        limit: Int? = null,
        offset: Int = 0,
    ): Either<String, List<PlaylistOccurrenceKey>> =
        try {
            // Uses the same playlist SQL builder inputs as the playlist paging path: playlist key,
            // filter, scope and read mode.
            val builder = PlaylistQuerySqlBuilder(
                playlistKey = tag.toDbKey(),
                filterHelper = filterHelper,
                filterNode = sortFilter.filterNode,
                scope = sortFilter.visibilityScope,
                mode = readMode.value,
            )
            val filterSql = builder.buildFilterSql()
            // A null limit and the offset are passed to the builder unchanged.
            val query = builder.buildAllOccurrenceKeysQuery(filterSql, limit, offset)
            val keys = sourceTrackPlaylistPositionDao.getPlaylistOccurrenceKeysRaw(query)
            Either.Right(
                keys.map {
                    // Source and tag id come from the requested tag. Only the parent track id and
                    // position come from each row.
                    PlaylistOccurrenceKey(tag.source.source, tag.id, it.parentTrackId, it.position)
                },
            )
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            logger.errorWithThrowable(TAG, e) { "getAllPlaylistOccurrenceKeys failed: ${e.message}" }
            Either.Left(e.message ?: "Unknown error")
        }

    /**
     * Lightweight list of track IDs matching [filter] under [scope], filtered in SQL.
     * A null filter matches every track in scope.
     */
    suspend fun getScopeTrackIds(
        filter: FilterNode?,
        scope: TrackVisibilityScope = TrackVisibilityScope.VisibleOnly,
    ): Either<String, List<Long>> =
        try {
            // A null filter becomes an empty AND group, which matches every track in the scope.
            val effective = filter ?: FilterGroup(emptyList(), LogicalOperator.AND)
            val query = FilterQueryBuilder(
                readMode = readMode.value,
                visibilityScope = scope,
            ).buildTrackIdSearchQuery(effective)
            // Only trackId is read from each row.
            Either.Right(trackDao.getTrackIdsRaw(query).map { it.trackId })
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            logger.errorWithThrowable(TAG, e) { "getScopeTrackIds failed: ${e.message}" }
            Either.Left(e.message ?: "Unknown error")
        }

    /**
     * Counts tracks matching filter with a stats query. Explicit track ids are routed to the
     * id-based stats query. Linked tags are not expanded here, and failures return Left with the
     * message.
     */
    suspend fun getTrackCount(filter: FilterNode): Either<String, Int> =
        try {
            val extraction = TrackIdFilterExtractor.extractTrackIds(filter)
            // Builds a separate builder in each branch, both with the current read mode and
            // default scope.
            val query = extraction.trackIds?.let { ids ->
                FilterQueryBuilder(readMode = readMode.value).buildStatsQueryWithTrackIds(ids, extraction.remainingFilter)
            } ?: FilterQueryBuilder(readMode = readMode.value).buildStatsQuery(filter)
            val stats = trackDao.getQueryStatsRaw(query)
            // Only the count is used. The duration in the stats row is ignored.
            Either.Right(stats.totalTrackCount)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            logger.errorWithThrowable(TAG, e) { "getTrackCount failed: ${e.message}" }
            Either.Left(e.message ?: "Unknown error")
        }

    /**
     * Searches tracks matching [phase]'s property set intersected with [existingFilter]
     * in one SQL query. The core category matches the tokens against the core columns;
     * other phases match them against the phase's property names. When the builder
     * yields no query, falls back to a [ContainsFilter] tree over the phase's properties.
     *
     * Returns an empty set for blank queries and on failure.
     *
     * @param visibilityScope visibility policy forwarded to the query builder.
     */
    suspend fun searchTrackIdsByPhase(
        query: String,
        phase: FilterCategory,
        existingFilter: FilterNode?,
        visibilityScope: TrackVisibilityScope = TrackVisibilityScope.VisibleOnly,
    ): Set<Long> {
        val overallStart = if (isConfigured()) TimeSource.Monotonic.markNow() else null

        // Splits on runs of whitespace. For example, "  deep   house " gives ["deep", "house"].
        val trimmed = query.trim()
        val tokens = trimmed.split(Regex("\\s+")).filter { it.isNotBlank() }
        // A blank or whitespace-only query returns before any builder or DAO work.
        if (tokens.isEmpty()) return emptySet()

        return try {
            // Builds the search SQL, timed only when isConfigured() is true.
            val (rawQuery, queryElapsed) = timedValue {
                val builder = FilterQueryBuilder(readMode = readMode.value, visibilityScope = visibilityScope)
                // The core category searches the core columns. Every other phase searches its own
                // property names.
                val searchQuery = if (phase == FilterCategory.CoreCategory) {
                    builder.buildCoreTrackIdSearchQuery(tokens, existingFilter)
                } else {
                    builder.buildPhaseTrackIdSearchQuery(tokens, phase.propertyNames, existingFilter)
                }
                // When the builder returns null, a ContainsFilter tree is built and ANDed with
                // existingFilter, if one is given, then compiled as a plain id search.
                searchQuery ?: run {
                    val searchNode = buildSearchFilterForProperties(tokens, phase.propertyNames)
                    val conjoined = if (existingFilter != null) FilterGroup(listOf(existingFilter, searchNode), LogicalOperator.AND) else searchNode
                    builder.buildTrackIdSearchQuery(conjoined)
                }
            }

            // Runs the query. Its timing also depends on isConfigured().
            val (rows, queryDbElapsed) = timedValue { trackDao.getTrackIdsRaw(rawQuery) }

            // toSet collapses ids that appear in more than one row.
            rows.map { it.trackId }.toSet()
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            logger.errorWithThrowable(TAG, e) { "searchTrackIdsByPhase(${phase::class.simpleName}) failed: ${e.message}" }
            emptySet()
        }
    }

    /**
     * Build a FilterNode that searches across all given properties for the given tokens.
     * Each property gets a ContainsFilter; properties are OR'd per token, and tokens are AND'd.
     */
    private fun buildSearchFilterForProperties(query: List<String>, properties: List<String>): FilterNode {
        // For tokens ["deep", "house"] and properties [title, artist] this yields AND(OR(title
        // deep, artist deep), OR(title house, artist house)).
        val perArg = query.map { arg ->
            FilterGroup(properties.map { prop -> ContainsFilter(prop, arg, false) }, LogicalOperator.OR)
        }
        // A single token returns its OR group directly, without an enclosing AND.
        return if (perArg.size == 1) perArg.first() else FilterGroup(perArg, LogicalOperator.AND)
    }

    // Measures the block only when timing is enabled; otherwise reports a zero duration.
    private suspend fun <T> timedValue(block: suspend () -> T): Pair<T, Duration> =
        if (isConfigured()) {
            // The mark is taken just before the block runs, so only the block's own time is
            // measured.
            val mark = TimeSource.Monotonic.markNow()
            val value = block()
            value to mark.elapsedNow()
        } else {
            // The block still runs. Only the measurement is skipped.
            block() to Duration.ZERO
        }

    /**
     * Lightweight attribute presence check; all flags are false on failure.
     */
    suspend fun getTrackAttributePresence(): TrackAttributePresence =
        try {
            // One DAO row supplies all eight presence flags.
            val row = trackDao.getTrackAttributePresence()
            TrackAttributePresence(
                hasBpm = row.hasBpm,
                hasKey = row.hasKey,
                hasStarRating = row.hasStarRating,
                hasColor = row.hasColor,
                hasRekordboxTracks = row.hasRekordboxTracks,
                hasNonRekordboxFileTracks = row.hasNonRekordboxFileTracks,
                hasFileTracks = row.hasFileTracks,
                hasBandcampCollectionTracks = row.hasBandcampCollectionTracks,
            )
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            logger.errorWithThrowable(TAG, e) { "getTrackAttributePresence failed: ${e.message}" }
            // Only four flags are set on failure. The other four take the constructor's defaults.
            TrackAttributePresence(
                hasBpm = false,
                hasKey = false,
                hasStarRating = false,
                hasColor = false,
            )
        }

    /**
     * Holds the SQL pieces shared by the four playlist stats queries. ctePrefix is empty and
     * trackIdPredicate is null when no ids were extracted. The three argument lists must be bound
     * in the order their placeholders appear in the SQL.
     */
    private data class PlaylistStatsFilterSql(
        val ctePrefix: String,
        val whereClause: FilterQueryBuilder.WhereClause,
        val trackIdPredicate: String?,
        val trackIdArgs: List<Any>,
        val playlistArgs: List<Any>,
    )

    /**
     * Counts position rows, not distinct tracks, so a track listed twice counts twice. COALESCE
     * turns the sum over zero rows into 0.
     */
    private fun buildPlaylistTotalStatsQuery(filterSql: PlaylistStatsFilterSql): RoomRawQuery =
        RoomRawQuery(
            """
            ${filterSql.ctePrefix}
            SELECT
                COUNT(*) as totalTrackCount,
                COALESCE(SUM(tracks.duration_seconds), 0) as totalDuration
            FROM source_track_playlist_positions stpp
            INNER JOIN source_tracks st ON st.id = stpp.source_track_id
            INNER JOIN tracks ON tracks.track_id = st.parent_track_id
            WHERE ${playlistStatsWhere(filterSql)}
        """.trimIndent(),
            {
                /**
                 * Binds the CTE arguments, then the playlist arguments, then the filter arguments.
                 */
                it.bindTypedArgs(playlistStatsArgs(filterSql))
            },
        )

    /**
     * Adds source type, source id and non-empty id-at-source conditions after the shared WHERE
     * clause.
     */
    private fun buildPlaylistAvailableStatsQuery(
        filterSql: PlaylistStatsFilterSql,
        tagSource: String,
        sourceId: Long,
    ): RoomRawQuery =
        RoomRawQuery(
            """
            ${filterSql.ctePrefix}
            SELECT
                COUNT(*) as totalTrackCount,
                COALESCE(SUM(tracks.duration_seconds), 0) as totalDuration
            FROM source_track_playlist_positions stpp
            INNER JOIN source_tracks st ON st.id = stpp.source_track_id
            INNER JOIN tracks ON tracks.track_id = st.parent_track_id
            WHERE ${playlistStatsWhere(filterSql)}
              AND st.source_type = ?
              AND st.source_id = ?
              AND st.id_at_source != ''
        """.trimIndent(),
            {
                // The two extra arguments are appended last because their placeholders follow the
                // shared clause in the SQL text.
                it.bindTypedArgs(playlistStatsArgs(filterSql) + listOf(tagSource, sourceId))
            },
        )

    /**
     * Each group with more than one row contributes COUNT(*) - 1. A group of 3 gives 2, and the
     * outer SUM adds them up, or returns 0 when no group qualifies.
     */
    private fun buildPlaylistDuplicateStatsQuery(
        filterSql: PlaylistStatsFilterSql,
        groupBySourceIdentity: Boolean,
    ): RoomRawQuery {
        // In identity mode, rows with an empty id at source are left out so they do not form one
        // large group.
        val sourceIdentityFilter = if (groupBySourceIdentity) {
            "AND st.id_at_source != ''"
        } else {
            ""
        }
        // Chooses whether rows are grouped by parent track or by source identity.
        val groupColumns = if (groupBySourceIdentity) {
            "st.source_type, st.source_id, st.id_at_source"
        } else {
            "st.parent_track_id"
        }
        // The filter SQL sits inside the subquery. Binding therefore uses the same argument order
        // as the other stats queries.
        return RoomRawQuery(
            """
            ${filterSql.ctePrefix}
            SELECT
                COALESCE(SUM(extra_count), 0) as totalTrackCount,
                0 as totalDuration
            FROM (
                SELECT COUNT(*) - 1 AS extra_count
                FROM source_track_playlist_positions stpp
                INNER JOIN source_tracks st ON st.id = stpp.source_track_id
                INNER JOIN tracks ON tracks.track_id = st.parent_track_id
                WHERE ${playlistStatsWhere(filterSql)}
                  $sourceIdentityFilter
                GROUP BY $groupColumns
                HAVING COUNT(*) > 1
            ) duplicate_groups
        """.trimIndent(),
            {
                it.bindTypedArgs(playlistStatsArgs(filterSql))
            },
        )
    }

    /**
     * Produces the shared WHERE clause. Its placeholders appear as the three stpp values, then the
     * track-id predicate, then the filter clause.
     */
    private fun playlistStatsWhere(filterSql: PlaylistStatsFilterSql): String =
        buildString {
            // Only rows with status ACTIVE, PENDING_ADDITION or SYNCED_UNAVAILABLE are counted.
            append(
                """stpp.tag_source = ?
  AND stpp.source_id = ?
  AND stpp.tag_id_at_source = ?
  AND stpp.status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')""",
            )
            // Parentheses keep any OR inside the predicate from escaping the surrounding AND
            // chain.
            filterSql.trackIdPredicate?.let {
                append("\n              AND (").append(it).append(")")
            }
            // A blank filter clause is omitted entirely, so no empty "AND ()" is emitted.
            if (filterSql.whereClause.sql.isNotBlank()) {
                append("\n              AND (").append(filterSql.whereClause.sql).append(")")
            }
        }

    /**
     * Argument order follows the SQL text: the CTE prefix comes first, then the stpp placeholders,
     * then the filter clause.
     */
    private fun playlistStatsArgs(filterSql: PlaylistStatsFilterSql): List<Any> =
        filterSql.trackIdArgs + filterSql.playlistArgs + filterSql.whereClause.args

    /**
     * Removes filters that only restate the current playlist's own tag scope.
     */
    private fun FilterNode?.withoutPlaylistScope(
        tagSource: String,
        sourceId: Long,
        tagIdAtSource: String,
    ): FilterNode? {
        // Tag strings take the form tagSource:sourceId:tagIdAtSource. For example, "Src", 7 and
        // "p1" give "Src:7:p1".
        val currentPlaylistTag = "$tagSource:$sourceId:$tagIdAtSource"

        // HasAnyTagFilter matches when the current tag is among its ids. HasAllTagsFilter only
        // matches when the current tag is its sole id.
        fun FilterNode.isCurrentPlaylistScope(currentPlaylistTag: String): Boolean =
            when (this) {
                is HasAnyTagFilter -> currentPlaylistTag in tagIds
                is HasAllTagsFilter -> tagIds.size == 1 && currentPlaylistTag in tagIds
                else -> false
            }

        // Returns null when the whole node is removed.
        fun FilterNode.strip(currentPlaylistTag: String): FilterNode? =
            when (this) {
                is HasAnyTagFilter -> if (currentPlaylistTag in tagIds) null else this
                is HasAllTagsFilter -> {
                    // For example, HasAllTags["Src:7:p1", "Src:7:p2"] becomes
                    // HasAllTags["Src:7:p2"], and HasAllTags["Src:7:p1"] alone becomes null.
                    val remaining = tagIds.filterNot { it == currentPlaylistTag }
                    copy(tagIds = remaining).takeIf { it.tagIds.isNotEmpty() }
                }
                is FilterGroup -> {
                    // An OR group with any child restating the current playlist is treated as
                    // always satisfied within the playlist, so the whole group is dropped.
                    val isRedundantPlaylistScope =
                        operator == LogicalOperator.OR &&
                            nodes.any { it.isCurrentPlaylistScope(currentPlaylistTag) }
                    if (isRedundantPlaylistScope) {
                        null
                    } else {
                        // Other groups keep their operator and recurse into their children,
                        // dropping the ones that strip to null.
                        val remaining = nodes
                            .mapNotNull { it.strip(currentPlaylistTag) }
                        // Collapses the result: no children leaves nothing, one child replaces the
                        // group, and more children stay in a copied group.
                        when (remaining.size) {
                            0 -> null
                            1 -> remaining.first()
                            else -> copy(nodes = remaining)
                        }
                    }
                }
                // Negated filters are left untouched.
                is NotFilter -> this
                else -> this
            }

        // A null filter stays null.
        return this?.strip(currentPlaylistTag)
    }

    /**
     * Wraps a [Pager]'s [Flow] so that a read-mode flip invalidates the live paging
     * sources once per flip, while every PagingData still reaches the collector.
     * The initial read-mode value is skipped.
     */
    private fun <T : Any> invalidatePagingOnReadModeFlip(
        pagerFlow: Flow<PagingData<T>>,
        invalidate: () -> Unit,
    ): Flow<PagingData<T>> = channelFlow {
        // A child coroutine watches the read mode. drop(1) skips the value the StateFlow holds at
        // subscription, and because StateFlow only emits changed values, each later emission is a
        // real flip and invalidates the sources once.
        launch {
            readMode.drop(1).collect { invalidate() }
        }
        // Forwards every PagingData unchanged. When the collector stops, channelFlow cancels the
        // read-mode watcher along with it.
        pagerFlow.collect { send(it) }
    }
}
