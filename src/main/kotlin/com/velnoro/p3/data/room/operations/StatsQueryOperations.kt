package com.velnoro.p3.data.room.operations

import arrow.core.Either
import com.velnoro.p3.data.room.FilterQueryBuilder
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.TagDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.mappers.toEntity
import com.velnoro.p3.data.room.migration.ReadMode
import com.velnoro.djlibrary.domain.core.QueryStats
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceStats
import com.velnoro.djlibrary.domain.core.TagQueryStats
import com.velnoro.djlibrary.domain.core.TrackVisibilityScope
import com.velnoro.app.domain.filtering.FilterNode
import com.velnoro.app.domain.filtering.TrackIdFilterExtractor
import com.velnoro.p3.logging.Logger2
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeSource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Handles statistics and existence queries (query stats, tag stats, source data).
 *
 * Operations:
 * - Calculate query statistics with filters
 * - Calculate tag statistics
 * - Check if a source has data
 * - Get statistics for a source
 *
 * @property trackDao DAO for track operations
 * @property tagDao DAO for tag operations
 * @property sourceTrackDao DAO for Source/SourceTrack operations
 * @property logger Logger for query errors
 * @property readMode StateFlow selecting Legacy vs Current table reads
 */
class StatsQueryOperations(
    private val trackDao: TrackDao,
    private val tagDao: TagDao,
    private val sourceTrackDao: SourceTrackDao,
    private val logger: Logger2,
    private val readMode: StateFlow<ReadMode> = MutableStateFlow(ReadMode.Current)
) {
    companion object {
        private const val TAG = "StatsQueryOperations"
        /**
         * The threshold is inclusive, so a query taking exactly 250 ms counts as slow in
         * logIfSlow.
         */
        private val SLOW_QUERY = 250.milliseconds
    }

    /**
     * Get aggregated statistics for current filter query.
     *
     * Track ids found in the filter are passed to the query builder separately
     * from the remaining filter.
     *
     * @param filter Filter node to apply (null = all tracks)
     * @param scope Scope for visibility filtering (default: VisibleOnly)
     * @return Either error message or QueryStats
     */
    suspend fun getQueryStats(
        filter: FilterNode?,
        scope: TrackVisibilityScope = TrackVisibilityScope.VisibleOnly
    ): Either<String, QueryStats> {
        return try {
            val extraction = TrackIdFilterExtractor.extractTrackIds(filter)

            // Extracted track ids take precedence over the plain filter path. The ids reach the
            // builder separately from whatever filter is left.
            val finalQuery = if (extraction.trackIds != null) {
                // readMode is sampled when the builder is made, so a mode switch during a call
                // only affects later calls.
                FilterQueryBuilder(readMode = readMode.value, visibilityScope = scope)
                    .buildStatsQueryWithTrackIds(
                        trackIds = extraction.trackIds,
                        remainingFilter = extraction.remainingFilter
                    )
            } else if (filter != null) {
                FilterQueryBuilder(readMode = readMode.value, visibilityScope = scope)
                    .buildStatsQuery(filter)
            } else {
                FilterQueryBuilder(readMode = readMode.value, visibilityScope = scope)
                    .buildStatsQuery(null)
            }

            // Monotonic time is used so wall-clock changes cannot skew the measurement. Only the
            // DAO call is timed, not query building.
            val startedAt = TimeSource.Monotonic.markNow()
            val result = trackDao.getQueryStatsRaw(finalQuery)
            logIfSlow("stats", startedAt.elapsedNow(), result)
            Either.Right(result)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.errorWithThrowable(TAG, "Query stats error: ${e.message}", e)
            // An exception with no message still yields a non-empty Left.
            Either.Left(e.message ?: "Error calculating query stats")
        }
    }

    /**
     * Calculate tag statistics for current query.
     *
     * @param filter Optional filter (null = default tag stats query)
     * @return Either error message or TagQueryStats
     */
    suspend fun getTagsQueryStats(
        filter: FilterNode?
    ): Either<String, TagQueryStats> {
        return try {
            // A null filter goes to the default tag stats query through the elvis below.
            val finalQuery = if (filter != null) {
                FilterQueryBuilder(FilterQueryBuilder.EntityType.Tag, readMode.value)
                    .buildTagStatsQuery(filter)
            } else {
                null
            } ?: FilterQueryBuilder(FilterQueryBuilder.EntityType.Tag, readMode.value)
                .buildTagStatsQuery()

            val startedAt = TimeSource.Monotonic.markNow()
            val result = tagDao.getTagStatsRaw(finalQuery)
            logIfSlow("tag stats", startedAt.elapsedNow(), result)
            Either.Right(result)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.errorWithThrowable(TAG, "Tag query stats error: ${e.message}", e)
            Either.Left(e.message ?: "Error calculating tag query stats")
        }
    }

    /**
     * Check if a source has any data (tracks or tags).
     */
    suspend fun hasData(source: Source): Boolean {
        return try {
            val entityType = source.type.toEntity()
            val hasTracks = sourceTrackDao.hasTracksBySourceAndInstance(entityType, source.id)
            // Tags are only queried when the source has no tracks.
            if (hasTracks) return true
            // No tracks — check tags as fallback
            when (readMode.value) {
                ReadMode.Legacy -> tagDao.hasLegacyVisibleTagsBySourceAndInstance(entityType, source.id)
                ReadMode.Current -> tagDao.hasUserVisibleTagsBySourceAndInstance(entityType, source.id)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.errorWithThrowable(TAG, "Error checking source data", e)
            // A failed check reads as no data, and callers cannot tell the two apart.
            false
        }
    }

    /**
     * Get statistics for a specific source.
     */
    suspend fun getStats(source: Source): Either<String, SourceStats> {
        return try {
            val entityType = source.type.toEntity()

            // Track counts do not depend on readMode; only the tag count switches between Legacy
            // and Current.
            val trackCount = sourceTrackDao.countTracksBySourceAndInstance(entityType, source.id)
            val tagCount = when (readMode.value) {
                ReadMode.Legacy -> tagDao.countLegacyVisibleTagsBySourceAndInstance(entityType, source.id)
                ReadMode.Current -> tagDao.countUserVisibleTagsBySourceAndInstance(entityType, source.id)
            }
            Either.Right(
                SourceStats(
                    source = source,
                    totalTracks = trackCount,
                    totalTags = tagCount
                )
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.errorWithThrowable(TAG, "Error fetching stats for source", e)
            Either.Left(e.message ?: "Error fetching stats for source")
        }
    }

    private fun logIfSlow(kind: String, took: kotlin.time.Duration, result: Any?) {
        if (took >= SLOW_QUERY) {
            // The slow-query message is built but not emitted.
            val message = { "Slow $kind query took=$took result=$result" }
        }
    }

}
