package com.velnoro.p3.data.room.operations

import com.velnoro.djlibrary.domain.core.CapturedTagFactory
import com.velnoro.djlibrary.domain.core.LocalTagFactory
import com.velnoro.djlibrary.domain.core.SearchTagMatcher
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TrackAddToTagRequest
import com.velnoro.p3.data.room.toDbKey
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.TagUsageStatsDao
import com.velnoro.p3.data.room.entities.CrossRefStatus
import com.velnoro.p3.data.room.entities.SourceTrackPlaylistPositionEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.TagUsageStatsEntity
import kotlin.time.Clock
import kotlin.time.Instant

class TrackTagOperations(
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val tagUsageStatsDao: TagUsageStatsDao
) {

    /**
     * Record tag usage for stats.
     */
    private suspend fun recordTagUsage(
        tagSource: SourceTypeEntity,
        sourceId: Long,
        tagIdAtSource: String,
        uses: Int = 1
    ) {
        val existing = tagUsageStatsDao.getStats(tagSource, sourceId, tagIdAtSource)
        val now = Clock.System.now().toEpochMilliseconds()

        // An existing row's count grows by uses, e.g. useCount 3 with uses 2 gives 5. lastUsedAt
        // is refreshed either way.
        if (existing != null) {
            tagUsageStatsDao.upsert(
                existing.copy(
                    useCount = existing.useCount + uses,
                    lastUsedAt = now
                )
            )
        } else {
            // On first use the count starts at uses, not at 1.
            tagUsageStatsDao.upsert(
                TagUsageStatsEntity(
                    tagSource = tagSource,
                    sourceId = sourceId,
                    tagIdAtSource = tagIdAtSource,
                    useCount = uses,
                    lastUsedAt = now
                )
            )
        }
    }

    /**
     * Ensure addedAt is set for unordered track-tag additions when provided,
     * or set to now when fallbackToNow is true.
     */
    private suspend fun ensureUnorderedAddedAt(
        tag: Tag,
        requestToSourceTrackIds: List<Pair<TrackAddToTagRequest, Long>>,
        fallbackToNow: Boolean
    ) {
        val tagRefDb = tag.toDbKey()
        val sourceId = tagRefDb.sourceId
        val tagIdAtSource = tagRefDb.tagIdAtSource

        requestToSourceTrackIds.forEach { (request, sourceTrackId) ->
            val timestamp: Instant = request.addedAt ?: if (fallbackToNow) Clock.System.now() else return@forEach
            val existingPositions = sourceTrackPlaylistPositionDao.getBySourceTrackId(sourceTrackId)
            // Rows pending removal are ignored, so a track whose only row for this tag is being
            // removed gets a fresh row inserted.
            val existing = existingPositions.firstOrNull {
                it.tagSource == tagRefDb.tagSource &&
                    it.sourceId == sourceId &&
                    it.tagIdAtSource == tagIdAtSource &&
                    it.status != CrossRefStatus.PENDING_REMOVAL
            }
            // An addedAt that is already set is never overwritten. Only a missing timestamp or a
            // missing row is filled in.
            if (existing?.addedAt == null) {
                if (existing != null) {
                    // The existing row is updated at occurrence 0, not at whatever occurrence
                    // firstOrNull matched.
                    sourceTrackPlaylistPositionDao.updateAddedAtByOccurrence(
                        sourceTrackId = sourceTrackId,
                        tagSource = tagRefDb.tagSource,
                        sourceId = sourceId,
                        tagIdAtSource = tagIdAtSource,
                        addedAt = timestamp,
                        occurrenceIndex = 0
                    )
                } else {
                    // A new row starts at occurrence 0 and carries the request's playlist item id.
                    sourceTrackPlaylistPositionDao.insert(
                        SourceTrackPlaylistPositionEntity(
                            sourceTrackId = sourceTrackId,
                            tagSource = tagRefDb.tagSource,
                            sourceId = sourceId,
                            tagIdAtSource = tagIdAtSource,
                            occurrenceIndex = 0,
                            addedAt = timestamp,
                            playlistItemId = request.playlistItemIdAtSource
                        )
                    )
                }
            }
        }
    }

    /**
     * Whether the tag is a filing inbox: a search, captured or local tag.
     */
    private fun isTangleFilingInbox(tag: Tag): Boolean {
        val type: SourceType = tag.source.source.type
        val id = tag.source.source.id
        val tagId = tag.source.id
        // Any one of the three matchers is enough to count as a filing inbox.
        return SearchTagMatcher.isSearchTag(type, id, tagId) ||
            CapturedTagFactory.isCapturedTag(type, id, tagId) ||
            LocalTagFactory.isLocalTag(type, id, tagId)
    }
}
