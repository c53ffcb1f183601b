/*
 * Resolves local source tracks to observation subject ids, which the DAO gets or creates.
 * `resolveSubjectKeys` loads the tracks in one query and keeps a track only when its stored source
 * type equals the one in the key. It then returns subject ids keyed by track id and source type.
 * The single-track paths `resolveSubject` and `subjectFor` end in `subjectKeysFor`, as the batch
 * path does. `subjectKeysFor` drops source types that do not support local observations before
 * calling the DAO. Entity and domain source types are converted by enum name, and `valueOf` throws
 * when a name has no match.
 */
package com.velnoro.p3.platform.matchcache

import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.djlibrary.domain.core.SourceType

class SourceTrackLookup(
    private val trackDao: SourceTrackDao,
) {
    suspend fun resolveSubjectKeys(
        keys: List<TrackKey.Local>,
    ): Map<Pair<Long, SourceType>, String> {
        if (keys.isEmpty()) return emptyMap()

        // The ids are deduplicated before the query, and `associateBy` keeps one entity per id.
        val entitiesById =
            trackDao.getByIds(keys.map { it.sourceTrackId }.distinct())
                .associateBy { it.id }

        val matchedEntities =
            keys.mapNotNull { key ->
                val entity = entitiesById[key.sourceTrackId] ?: return@mapNotNull null
                // A key for track 7 marked as one source type is dropped when the stored row for
                // track 7 has a different type.
                if (SourceType.valueOf(entity.sourceType.name) != key.sourceType) return@mapNotNull null
                entity
            }.distinctBy { it.id }

        // `getValue` assumes that every id the DAO returns belongs to a loaded entity. Tracks the
        // DAO omits are simply absent from the map.
        return subjectKeysFor(matchedEntities)
            .mapKeys { (sourceTrackId, _) ->
                val entity = entitiesById.getValue(sourceTrackId)
                sourceTrackId to SourceType.valueOf(entity.sourceType.name)
            }
    }

    suspend fun resolveSubject(
        trackId: Long,
        sourceType: SourceType,
    ): String? {
        // Checking the type first avoids a database read for unsupported source types.
        if (!sourceType.supportsLocalObservations()) return null
        val trackEntity = trackDao.getById(trackId) ?: return null
        if (SourceType.valueOf(trackEntity.sourceType.name) != sourceType) return null
        return subjectFor(trackEntity)
    }

    suspend fun subjectFor(trackEntity: SourceTrackEntity): String? {
        // Returning early for unsupported types skips the DAO call entirely.
        if (!trackEntity.sourceType.supportsObservations()) return null
        // The result is null when the DAO returns no entry for this track id.
        return subjectKeysFor(listOf(trackEntity))[trackEntity.id]
    }

    private fun SourceTypeEntity.supportsObservations(): Boolean = SourceType.valueOf(name).supportsLocalObservations()

    suspend fun subjectKeysFor(entities: List<SourceTrackEntity>): Map<Long, String> {
        val aggregateSourceTrackIds =
            entities
                .filter { it.sourceType.supportsObservations() }
                .map { it.id }

        return trackDao.getOrCreateLocalObservationSubjectIds(aggregateSourceTrackIds)
    }
}
