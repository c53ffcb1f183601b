package com.velnoro.p3.data.room

import arrow.core.Either
import com.velnoro.djlibrary.domain.core.DefaultTagId
import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.djlibrary.domain.core.Marker
import com.velnoro.djlibrary.domain.core.PlaylistOccurrenceKey
import com.velnoro.djlibrary.domain.core.PlaylistQueryStats
import com.velnoro.djlibrary.domain.core.QueryStats
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceStats
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TagQueryStats
import com.velnoro.djlibrary.domain.core.TrackColor
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.djlibrary.domain.core.TrackVisibilityScope
import com.velnoro.djlibrary.domain.core.UserVisibilityOverride
import com.velnoro.app.domain.filtering.FilterCategory
import com.velnoro.app.domain.filtering.FilterNode
import com.velnoro.app.domain.filtering.SortFilter
import com.velnoro.domain.sync.collection.DuplicateMerger
import com.velnoro.p3.data.room.components.SourceChangeNotifier
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import kotlinx.coroutines.flow.Flow

/**
 * Implements both TrackRepository and DuplicateMerger, handing each call to an ops helper. Writes
 * run inside inWriteTransaction and are followed by a change notification for the affected source.
 */
class TangleRepositoryFacade(
    internal val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val sourceChangeNotifier: SourceChangeNotifier,
) : TrackRepository, DuplicateMerger {

    fun observePlaylistAvailableCount(tag: Tag): Flow<Int> {
        // The DAO filters on the three key columns separately, so the tag is first split into
        // source, source id and tag id at source.
        val k = tag.toDbKey()
        return sourceTrackPlaylistPositionDao.observeAvailableCount(
            k.tagSource, k.sourceId, k.tagIdAtSource
        )
    }

    fun observePlaylistTotalCount(tag: Tag): Flow<Int> {
        val k = tag.toDbKey()
        return sourceTrackPlaylistPositionDao.observeTotalCount(
            k.tagSource, k.sourceId, k.tagIdAtSource
        )
    }

    override fun observeLinkedPlaylistUnionCount(linkGroupId: Long): Flow<Int> =
        sourceTrackPlaylistPositionDao.observeLinkedUnionCount(linkGroupId)

    // Any failure of the write or of the change notification yields Marker.Failure.
    override suspend fun setTrackUserVisibilityOverride(
        sourceType: SourceType,
        sourceId: Long,
        idAtSource: String,
        override: UserVisibilityOverride,
    ): Either<Marker, Unit> = runCatching {
        inWriteTransaction {
            visibilityOps.setTrackUserOverride(sourceType, sourceId, idAtSource, override)
        }
        // Reached only after the write block has returned, so observers are told about a write
        // that has already finished. If the write throws, no notification is sent.
        sourceChangeNotifier.notifyChange(sourceId)
        // Right is returned only when both the write and the notification returned without
        // throwing.
        Either.Right(Unit)
    }.getOrElse { Either.Left(Marker.Failure) }

    override suspend fun setListUserVisibilityOverride(
        tag: Tag,
        override: UserVisibilityOverride,
    ): Either<Marker, Unit> = runCatching {
        // The override is keyed by source type, source id and the list's id at that source, taken
        // from the tag's nested source chain.
        inWriteTransaction {
            visibilityOps.setListUserOverride(
                tag.source.source.type, tag.source.source.id, tag.source.id, override
            )
        }
        // Notifies using the id of the source that owns the list (tag.source.source.id), not the
        // list's own id (tag.source.id), which is the key the override is stored under.
        sourceChangeNotifier.notifyChange(tag.source.source.id)
        Either.Right(Unit)
    }.getOrElse { Either.Left(Marker.Failure) }

    override suspend fun getQueryStats(
        filterNode: FilterNode?,
        scope: TrackVisibilityScope,
    ): Either<String, QueryStats> = statsQueryOps.getQueryStats(filterNode, scope)

    override suspend fun getPlaylistQueryStats(
        tag: Tag,
        sortFilter: SortFilter?
    ): Either<String, PlaylistQueryStats> = trackQueryOps.getPlaylistQueryStats(tag, sortFilter)

    override suspend fun getTagsQueryStats(
        filterNode: FilterNode?
    ): Either<String, TagQueryStats> = statsQueryOps.getTagsQueryStats(filterNode)

    override suspend fun getStats(source: Source): Either<String, SourceStats> =
        statsQueryOps.getStats(source)

    override suspend fun hasData(source: Source): Boolean = statsQueryOps.hasData(source)

    override suspend fun resolveDefaultTags(
        tagIds: List<DefaultTagId>
    ): Either<Marker, List<Tag>> = tagOps.resolveDefaultTags(tagIds)

    override suspend fun getTracksPage(
        filterNode: FilterNode,
        offset: Int,
        limit: Int,
    ): Either<String, List<EntangledTrack>> =
        trackQueryOps.getTracksPage(filterNode, offset, limit)

    override suspend fun getTrackIdsPage(
        sortFilter: SortFilter,
        offset: Int,
        limit: Int
    ): Either<String, List<Long>> =
        trackQueryOps.getTrackIdsPage(sortFilter, offset, limit)

    override suspend fun getAllTrackIdsForQuery(sortFilter: SortFilter): Either<String, List<Long>> =
        trackQueryOps.getAllTrackIdsForQuery(sortFilter)

    /**
     * Paging goes to the offset/limit overload of getAllTrackIdsForQuery, so pages follow the same
     * query and sort as the full id list.
     */
    override suspend fun getTrackIdsForQueryPage(
        sortFilter: SortFilter,
        offset: Int,
        limit: Int
    ): Either<String, List<Long>> = trackQueryOps.getAllTrackIdsForQuery(sortFilter, offset, limit)

    /**
     * Uses the paged overload of getAllPlaylistOccurrenceKeys with the same tag and sort, so pages
     * match the full key list.
     */
    override suspend fun getPlaylistOccurrenceKeysPage(
        tag: Tag,
        sortFilter: SortFilter,
        offset: Int,
        limit: Int,
    ): Either<String, List<PlaylistOccurrenceKey>> =
        trackQueryOps.getAllPlaylistOccurrenceKeys(tag, sortFilter, offset, limit)

    override suspend fun getAllPlaylistOccurrenceKeys(
        tag: Tag,
        sortFilter: SortFilter
    ): Either<String, List<PlaylistOccurrenceKey>> =
        trackQueryOps.getAllPlaylistOccurrenceKeys(tag, sortFilter)

    override suspend fun getScopeTrackIds(
        filterNode: FilterNode?,
        scope: TrackVisibilityScope
    ): Either<String, List<Long>> =
        trackQueryOps.getScopeTrackIds(filterNode, scope)

    override suspend fun getTrackCount(
        filterNode: FilterNode
    ): Either<String, Int> = trackQueryOps.getTrackCount(filterNode)

    /**
     * Returns a plain set rather than Either, so callers get no error value from this call.
     */
    override suspend fun searchTrackIdsByPhase(
        query: String,
        category: FilterCategory,
        filterNode: FilterNode?,
        scope: TrackVisibilityScope,
    ): Set<Long> = trackQueryOps.searchTrackIdsByPhase(query, category, filterNode, scope)

    // ── Track colour overlay ───────────────────────────────────────────────
    override suspend fun upsertTrackColor(color: TrackColor) {
        trackColorOps.upsertTrackColor(color)
    }

    override fun observeTrackColors(): Flow<List<TrackColor>> =
        trackColorOps.observeTrackColors()
}
