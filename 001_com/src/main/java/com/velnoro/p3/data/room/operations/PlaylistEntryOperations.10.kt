package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.TagDbKey
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.entities.CrossRefStatus
import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.data.room.entities.SourceTrackPlaylistPositionEntity
import com.velnoro.p3.data.room.entities.SourceTrackTagEntity
import com.velnoro.p3.logging.Logger2
import com.velnoro.app.platform.features.isConfigured
import kotlin.time.Duration
import kotlin.time.TimeSource

class PlaylistEntryOperations internal constructor(
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val sourceTrackTagDao: SourceTrackTagDao,
    private val sourceTrackDao: SourceTrackDao,
) {
    companion object {
        private val logger: Logger2
            get() = Logger2.shared()
    }

    // Only measures the elapsed time when the feature is configured; otherwise reports zero.
    private suspend fun <T> timedValue(block: suspend () -> T): Pair<T, Duration> {
        if (isConfigured()) {
            val mark = TimeSource.Monotonic.markNow()
            val value = block()
            return value to mark.elapsedNow()
        }
        return block() to Duration.ZERO
    }

    // Groups the playlist's positions by the parent track of each instance.
    private suspend fun previousLiveStatuses(
        tagKey: TagDbKey,
    ): PreviousLiveStatuses {
        val rawStatuses = sourceTrackPlaylistPositionDao.getByPlaylist(
            tagSource = tagKey.tagSource,
            sourceId = tagKey.sourceId,
            tagIdAtSource = tagKey.tagIdAtSource,
        )
        val statusesByInstance = linkedMapOf<Long, MutableList<Pair<Long, CrossRefStatus>>>()
        val instanceParentById = linkedMapOf<Long, Long?>()
        for (position in rawStatuses) {
            val instanceId = position.sourceTrackId
            val parentId =
                instanceParentById.getOrPut(instanceId) {
                    val instance = sourceTrackDao.getById(instanceId)
                    instance?.parentTrackId
                } ?: continue
            // Keys are parent track ids; each list holds instance id and status pairs in the order
            // the positions were returned.
            statusesByInstance.getOrPut(parentId) { mutableListOf() }.add(instanceId to position.status)
        }
        return PreviousLiveStatuses(statusesByInstance)
    }

    private fun SourceTrackEntity.isCrossSourceFor(
        tagKey: TagDbKey,
    ): Boolean {
        return sourceType != tagKey.tagSource ||
            sourceId != tagKey.sourceId
    }

    /**
     * The instance defaults to a lookup by the position's track id; callers that already hold it
     * can pass it.
     */
    private suspend fun restoreTagMembershipForPlaylistPosition(
        position: SourceTrackPlaylistPositionEntity,
        tagKey: TagDbKey,
        refBefore: SourceTrackTagEntity?,
        instance: SourceTrackEntity? = sourceTrackDao.getById(position.sourceTrackId),
    ) {
        // Only a missing link or one pending removal can need restoring; every other status
        // already counts as a member.
        when (refBefore?.status) {
            CrossRefStatus.PENDING_ADDITION,
            CrossRefStatus.ACTIVE,
            CrossRefStatus.SYNCED_UNAVAILABLE,
            -> return
            null, CrossRefStatus.PENDING_REMOVAL -> Unit
        }
        // A tombstoned membership stays removed even though the playlist still holds the position.
        if (isMembershipTombstoned(position = position, key = tagKey)) return
        // An instance that cannot be loaded is treated as same-source, so a new link is made
        // ACTIVE.
        val isCrossSource = instance != null && instance.isCrossSourceFor(tagKey)
        when (refBefore?.status) {
            null ->
                sourceTrackTagDao.insert(
                    SourceTrackTagEntity(
                        position.sourceTrackId,
                        tagKey.tagSource,
                        tagKey.sourceId,
                        tagKey.tagIdAtSource,
                        if (isCrossSource) CrossRefStatus.PENDING_ADDITION else CrossRefStatus.ACTIVE,
                    ),
                )
            // Cancelling a pending removal restores ACTIVE whether or not the track is
            // cross-source.
            CrossRefStatus.PENDING_REMOVAL ->
                sourceTrackTagDao.updateStatus(
                    position.sourceTrackId,
                    tagKey.tagSource,
                    tagKey.sourceId,
                    tagKey.tagIdAtSource,
                    CrossRefStatus.ACTIVE,
                )
            CrossRefStatus.PENDING_ADDITION,
            CrossRefStatus.ACTIVE,
            CrossRefStatus.SYNCED_UNAVAILABLE,
            -> Unit
        }
    }

}
