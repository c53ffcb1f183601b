/*
 * Loads tags from TagDao, either through a plain DAO query or through SQL built by
 * FilterQueryBuilder for the current read mode, turns the entities into Tag models via
 * EntityBuilders and keeps only tags visible in that read mode. One-shot calls return Either, with
 * an error message on the left. Reactive calls rebuild the list whenever the observed data topics
 * change, and are routed through migrationAware on readMode. Paged access wraps a Pager whose
 * source is invalidated when the read mode changes. readMode.value is read at each load, so every
 * result reflects the mode at the moment it was loaded.
 */
package com.velnoro.p3.data.room.operations

import androidx.paging.Pager
import androidx.paging.PagingConfig
import arrow.core.Either
import com.velnoro.p3.data.room.FilterQueryBuilder
import com.velnoro.p3.data.room.cache.FilterResultCache
import com.velnoro.p3.data.room.cache.cacheKey
import com.velnoro.p3.data.room.components.EntityBuilders
import com.velnoro.p3.data.room.components.FilterHelper
import com.velnoro.p3.data.room.daos.TagDao
import com.velnoro.p3.data.room.entities.TagEntity
import com.velnoro.p3.data.room.isUserVisibleIn
import com.velnoro.p3.data.room.migration.ReadMode
import com.velnoro.p3.data.room.migration.migrationAware
import com.velnoro.p3.data.room.paging.FilteredTagPagingSource
import com.velnoro.djlibrary.domain.core.DataTopic
import com.velnoro.djlibrary.domain.core.DataTopicSets
import com.velnoro.djlibrary.domain.core.PagingRefresher
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TagOrdering
import com.velnoro.djlibrary.domain.core.TopicObserver
import com.velnoro.app.domain.filtering.FilterNode
import com.velnoro.app.domain.filtering.SortFilter
import com.velnoro.p3.domain.sort.SortDirection
import com.velnoro.p3.logging.Logger2
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest

class TagQueryOperations internal constructor(
    private val tagDao: TagDao,
    private val filterHelper: FilterHelper,
    private val entityBuilders: EntityBuilders,
    private val filterResultCache: FilterResultCache,
    private val dataChanges: TopicObserver,
    private val readMode: StateFlow<ReadMode> = MutableStateFlow(ReadMode.Current),
) {

    companion object {
        private const val TAG = "TagQueryOperations"
        /**
         * Topics whose changes make observeBuiltTags reload. The paged list instead listens to
         * DataTopicSets.folderTopicsWithTracks.
         */
        private val BUILT_TAG_TOPICS = setOf(DataTopic.Lists, DataTopic.Annotations, DataTopic.Sources)
        private val logger get() = Logger2.instance()
    }

    private suspend fun buildTag(entity: TagEntity) = entityBuilders.buildTag(entity)

    /**
     * Public entry point that moves the work to Dispatchers.Default. getAllTagsNow runs on the
     * caller's context.
     */
    suspend fun getAllTags(filter: SortFilter?): Either<String, List<Tag>> = withContext(Dispatchers.Default) { getAllTagsNow(filter) }

    internal suspend fun getAllTagsNow(filter: SortFilter?): Either<String, List<Tag>> {
        return try {
            // Only use the dynamic query when the filter tree is non-trivial or
            // there is a real sort selection; otherwise the plain getAllTags() query is enough.
            val hasRealSort =
                filter?.sortBy != null &&
                    filter.sortDirection != SortDirection.NONE
            // A null filter always takes the plain path. So does a trivial filter node whose
            // sortBy is "name" with direction NONE: hasRealSort is false, so the result keeps the
            // DAO's own order.
            val needsDynamicPath =
                filter != null &&
                    (!filterHelper.isTrivialFilter(filter.filterNode) || hasRealSort)

            val rawTagEntities =
                if (filter != null && needsDynamicPath) {
                    val sql =
                        FilterQueryBuilder(FilterQueryBuilder.EntityType.Tag, readMode.value).buildLoadTagQuery(
                            filter.filterNode,
                            filter.sortBy,
                            filter.sortDirection,
                        )
                    tagDao.getTagsRaw(sql)
                } else {
                    tagDao.getAllTags()
                }

            val tags = entityBuilders.buildTags(rawTagEntities)
            // Visibility is filtered after the models are built, so the SQL order of the dynamic
            // path is kept for the remaining tags.
            Either.Right(tags.filter { it.isUserVisibleIn(readMode.value) })
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.errorWithThrowable(TAG, e) { "getAllTags failed: ${e.message}" }
            // Falls back to a fixed text when the exception has no message.
            Either.Left(e.message ?: "Error fetching all tags")
        }
    }

    suspend fun getTagsForTracksMatchingFilter(filterNode: FilterNode): Either<String, List<Tag>> =
        try {
            // Check cache first (stores final Tag models)
            val cacheKey = filterNode.cacheKey()
            // The version is read before the lookup and the query, so a stored entry carries the
            // version from before the load began.
            val version = filterResultCache.contentVersion()
            // Entries are keyed by both the filter key and the read mode. They hold tags that are
            // already filtered for visibility, so a hit is returned as is.
            val cachedTags = filterResultCache.getTagsForFilter(cacheKey, readMode.value)

            if (cachedTags != null) {
                Either.Right(cachedTags)
            } else {
                val query = FilterQueryBuilder(FilterQueryBuilder.EntityType.Tag, readMode.value)
                    .buildTagQueryForTrackFilter(filterNode)
                val rawTagEntities = tagDao.getTagsRaw(query)
                val tags = entityBuilders.buildTags(rawTagEntities).filter { it.isUserVisibleIn(readMode.value) }

                filterResultCache.putTagsForFilter(cacheKey, readMode.value, tags, version)
                Either.Right(tags)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.errorWithThrowable(TAG, e) { "getTagsForTracksMatchingFilter failed: ${e.message}" }
            Either.Left(e.message ?: "Error fetching tags for filtered tracks")
        }

    /** Reactive stream of the ranked tags, visible in the current read mode. */
    fun getRankedTags(): Flow<List<Tag>> =
        migrationAware(
            readMode,
            { observeRankedTagsInCurrentMode() },
            { observeRankedTagsInCurrentMode() },
        )

    /**
     * Ranked tags are reloaded and rebuilt on every change to the built-tag topics.
     */
    private fun observeRankedTagsInCurrentMode(): Flow<List<Tag>> =
        observeBuiltTags { tagDao.getRankedTags() }

    /** Reactive stream over every tag, optionally sorted by name according to [filter]. */
    fun observeAllTags(filter: SortFilter? = null): Flow<List<Tag>> =
        migrationAware(
            readMode,
            { observeAllTagsInCurrentMode(filter) },
            { observeAllTagsInCurrentMode(filter) },
        )

    private fun observeAllTagsInCurrentMode(
        filter: SortFilter?,
    ): Flow<List<Tag>> =
        observeBuiltTags { tagDao.getAllTags() }
            .map { tags ->
                // Sort by name case-insensitively.
                if (filter?.sortBy == "name") {
                    // Only sortBy "name" sorts here, by lowercased name. DESC gives Zeta, alpha;
                    // NONE keeps the DAO order; any other direction sorts ascending. Any other
                    // sortBy leaves the order untouched.
                    when (filter.sortDirection) {
                        SortDirection.DESC ->
                            tags.sortedByDescending { it.name.lowercase() }
                        SortDirection.NONE -> tags
                        else -> tags.sortedBy { it.name.lowercase() }
                    }
                } else {
                    tags
                }
            }

    /**
     * Reloads and rebuilds the tags on every change to [BUILT_TAG_TOPICS], keeping only tags
     * visible in the current read mode; distinct and off the main thread.
     */
    private fun observeBuiltTags(
        load: suspend () -> List<TagEntity>,
    ): Flow<List<Tag>> =
        dataChanges
            .observe(BUILT_TAG_TOPICS)
            .mapLatest { entityBuilders.buildTags(load()).filter { it.isUserVisibleIn(readMode.value) } }
            .distinctUntilChanged()
            .flowOn(Dispatchers.Default)

    /**
     * Gives the position of a tag in the list that getAllTags(filter) returns. A tag is matched
     * first by TagOrdering.tagKey, then by id. For the tags [A, B, C], where the key equals only
     * C's id, the result is 2. The result is null when nothing matches or the load failed.
     */
    suspend fun getTagIndexInQuery(
        tagKey: String,
        filter: SortFilter,
    ): Int? =
        when (val result = getAllTags(filter)) {
            is Either.Right ->
                run {
                    val tags = result.value
                    val index = tags.indexOfFirst { TagOrdering.tagKey(it) == tagKey }
                    if (index >= 0) {
                        index
                    } else {
                        val byId = tags.indexOfFirst { it.id == tagKey }
                        if (byId >= 0) byId else null
                    }
                }
            is Either.Left -> null
        }

    /** Paged tag list for [filter]. */
    fun getPagedTags(filter: SortFilter): PagingRefresher<Tag> {
        // Each call of the factory replaces this reference, so it always points to the latest
        // source. Both the read-mode watcher and the PagingRefresher getter read it.
        var currentPagingSource: FilteredTagPagingSource? = null
        val pager =
            Pager(
                config =
                    PagingConfig(
                        pageSize = 30,
                        prefetchDistance = 15,
                        enablePlaceholders = true,
                        initialLoadSize = 30,
                        maxSize = 150,
                        jumpThreshold = 30,
                    ),
                pagingSourceFactory = {
                    FilteredTagPagingSource(
                        tagDao,
                        filter,
                        entityBuilders,
                        readMode.value,
                    ).also { currentPagingSource = it }
                },
            )
        // A read mode change invalidates the current source. The watcher lives inside
        // the flow so a collector's cancellation stops it too.
        val pagingFlow =
            channelFlow {
                val watcherJob =
                    launch {
                        // drop(1) skips the value that the StateFlow replays on subscription, so
                        // only later mode changes invalidate the current source.
                        readMode.drop(1).distinctUntilChanged().collect {
                            currentPagingSource?.invalidate()
                        }
                    }
                // Suspends until the pager flow ends. If the collector is cancelled, the
                // channelFlow scope also cancels the launched watcher.
                pager.flow.collect { send(it) }
                watcherJob.cancel()
            }
        // Refreshes are driven by changes to folderTopicsWithTracks, with the version of those
        // topics supplied on demand.
        return PagingRefresher(
            pagingFlow,
            { currentPagingSource },
            dataChanges.observe(DataTopicSets.folderTopicsWithTracks),
            { dataChanges.version(DataTopicSets.folderTopicsWithTracks) },
            MutableStateFlow(null),
        )
    }

    suspend fun hasAnyTags(): Boolean =
        try {
            val query =
                FilterQueryBuilder(FilterQueryBuilder.EntityType.Tag, readMode.value).buildTagStatsQuery()
            val stats = tagDao.getTagStatsRaw(query)
            // Returns true only when the stats query counts at least one tag for the current read
            // mode.
            stats.totalTagCount > 0
        } catch (
            @Suppress("TooGenericExceptionCaught") e: Throwable,
        ) {
            // Only cancellation is rethrown. Every other failure yields false, so callers cannot
            // tell an error from an empty library.
            if (e is kotlinx.coroutines.CancellationException) throw e
            false
        }
}

/**
 * Equals the literal pageSize and initialLoadSize used in getPagedTags.
 */
const val TAGS_PAGE_SIZE = 30
