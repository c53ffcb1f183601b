package com.velnoro.playlistsync.domain.combine

import com.velnoro.p3.data.room.daos.LinkGroupDao
import com.velnoro.p3.data.room.daos.PendingTrackMatchDao
import com.velnoro.p3.data.room.entities.CombineMatchJobEntity
import com.velnoro.p3.data.room.entities.PendingTrackMatchEntity
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.platform.search.FoundPlatformTrack
import kotlin.time.Clock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Persists the resumable "combine matching" state in Room so it can be rebuilt on resume:
 *
 *  - [pendingDao] holds each track's per-target-source match state and each group's
 *    matching job;
 *  - [linkGroupDao] resolves a group's id to its UUID.
 */
class PendingMatchRepository(
    private val pendingDao: PendingTrackMatchDao,
    private val linkGroupDao: LinkGroupDao,
) {
    private val clock = Clock.System
    private val json =
        Json {
            // Lets stored blobs that carry fields the serializers don't declare still decode,
            // instead of failing into the null or empty fallback in toModel.
            ignoreUnknownKeys = true

            // Encoded as JSON blobs into Room TEXT columns (see PendingTrackMatchEntity).
        }
    /**
     * Serializers built once and reused by both encode and decode.
     */
    private val trackListSerializer = ListSerializer(FoundPlatformTrack.serializer())
    private val offerListSerializer = ListSerializer(StoreOffer.serializer())

    /** The group's UUID, or null if no group has this id. */
    suspend fun getLinkGroupUuid(linkGroupId: Long): String? = linkGroupDao.getById(linkGroupId)?.uuid

    /** All persisted match states whose source type and status can be read back. */
    suspend fun loadAll(): List<TrackMatchState> = pendingDao.getAll().mapNotNull { it.toModel() }

    suspend fun save(state: TrackMatchState) {
        pendingDao.upsert(state.toEntity())
    }

    suspend fun saveAll(states: Collection<TrackMatchState>) {
        // An empty collection never reaches the DAO.
        if (states.isNotEmpty()) pendingDao.upsertAll(states.map { it.toEntity() })
    }

    suspend fun deleteByKey(key: TrackKey) {
        pendingDao.delete(key.trackId, key.targetSourceId)
    }

    /** Drop a group's persisted match state and its matching job. */
    suspend fun removeGroup(linkGroupId: Long) {
        pendingDao.deleteForGroup(linkGroupId)

        // Clear the group's persisted stop flag too.
        pendingDao.deleteJob(linkGroupId)
    }

    suspend fun deleteBySource(sourceId: Long) {
        pendingDao.deleteForSource(sourceId)
    }

    /** Group id → persisted stop flag, for every group with a stored matching job. */
    suspend fun getGroupFlags(): Map<Long, Boolean> = loadStoppedByGroup(pendingDao)

    /** Upserts the group's persisted stop flag, stamped with the current time. */
    suspend fun saveJob(
        groupId: Long,
        stopped: Boolean,
    ) {
        // Epoch milliseconds from the system wall clock, the same unit as updatedAt on match rows.
        val now = clock.now().toEpochMilliseconds()
        pendingDao.upsertJob(CombineMatchJobEntity(groupId, stopped, now))
    }

    /**
     * Empty lists are stored as null columns, and toModel reads null back as an empty list, so an
     * empty list survives the round trip.
     */
    private fun TrackMatchState.toEntity(): PendingTrackMatchEntity {
        // An unresolved (still in flight) status is persisted as Waiting.
        val storedStatus = if (status.isUnresolved) TrackMatchStatus.Waiting else status
        // updatedAt is stamped at each save in epoch milliseconds; no timestamp is carried on
        // TrackMatchState.
        return PendingTrackMatchEntity(
            trackId = key.trackId,
            targetSourceType = targetSourceType.name,
            targetSourceId = key.targetSourceId,
            linkGroupId = linkGroupId,
            targetTagIdAtSource = targetTagIdAtSource,
            status = storedStatus.name,
            confidence = confidence,
            fromIdMap = fromIdMap,
            foundJson = found?.let { json.encodeToString(FoundPlatformTrack.serializer(), it) },
            rejectedJson = rejected.takeIf { it.isNotEmpty() }?.let { json.encodeToString(trackListSerializer, it) },
            queriesJson = queries.takeIf { it.isNotEmpty() }?.let { json.encodeToString(ListSerializer(String.serializer()), it) },
            missId = missId,
            storeOffersJson = storeOffers.takeIf { it.isNotEmpty() }?.let { json.encodeToString(offerListSerializer, it) },
            updatedAtMs = clock.now().toEpochMilliseconds(),
        )
    }

    /**
     * Rows whose stored type or status name matches no current enum entry map to null, so loadAll
     * skips them instead of failing.
     */
    private fun PendingTrackMatchEntity.toModel(): TrackMatchState? {
        val type = SourceType.entries.firstOrNull { it.name == targetSourceType } ?: return null
        val matchStatus = TrackMatchStatus.entries.firstOrNull { it.name == status } ?: return null
        // A JSON blob that fails to decode does not drop the row: found becomes null and the lists
        // become empty, while the other fields still load.
        return TrackMatchState(
            key = TrackKey(trackId, targetSourceId),
            targetSourceType = type,
            linkGroupId = linkGroupId,
            targetTagIdAtSource = targetTagIdAtSource,
            status = matchStatus,
            confidence = confidence,
            found = foundJson?.let { runCatching { json.decodeFromString(FoundPlatformTrack.serializer(), it) }.getOrNull() },
            fromIdMap = fromIdMap,
            rejected = rejectedJson?.let { runCatching { json.decodeFromString(trackListSerializer, it) }.getOrNull() } ?: emptyList(),
            queries =
                queriesJson?.let {
                    runCatching { json.decodeFromString(ListSerializer(String.serializer()), it) }.getOrNull()
                } ?: emptyList(),
            missId = missId,
            storeOffers = storeOffersJson?.let { runCatching { json.decodeFromString(offerListSerializer, it) }.getOrNull() } ?: emptyList(),
        )
    }
}
