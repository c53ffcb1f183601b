/*
 * Reads and writes estimated added-at timestamps for a source's tracks, stored as
 * playlist-position rows under one fixed tag: source Tangle, id 0, id at source
 * "estimated-added-at". Stamping inserts that tag, then one row per known track. Reading fetches
 * rows with the same tag triple and keeps one instant per track id.
 */
package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.TagDao
import com.velnoro.p3.data.room.entities.SourceTrackPlaylistPositionEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.mappers.toEntity
import com.velnoro.djlibrary.domain.core.EstimatedAddedFactory
import com.velnoro.djlibrary.domain.core.Source
import kotlin.time.Instant

class EstimatedAddedAtOperations(
    private val sourceTrackDao: SourceTrackDao,
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val tagDao: TagDao,
) {
    suspend fun getEstimatedAddedAts(source: Source): Map<String, Instant> {
        val onSourceTracks = sourceTrackPlaylistPositionDao.getAddedAtsOnSourceTracks(
            tagSource = SourceTypeEntity.Tangle,
            tagSourceId = 0L,
            tagIdAtSource = "estimated-added-at",
            trackSourceType = source.type.toEntity(),
            trackSourceId = source.id,
        )
        // groupBy never yields an empty group, so max() always has input. When a track has several
        // rows, the latest wins: rows at t1 and t2 with t1 < t2 give t2.
        val estimatedAddedAts = onSourceTracks
            .groupBy({ it.idAtSource }, { it.addedAt })
            .mapValues { (_, estimatedAddedAts) ->
                estimatedAddedAts.max()
            }
        return estimatedAddedAts
    }

    suspend fun stampEstimatedAddedAts(
        source: Source,
        addedAtByIdAtSource: Map<String, Instant>,
    ): List<SourceTrackPlaylistPositionEntity> {
        // An empty map returns at once, so no tag is inserted.
        if (addedAtByIdAtSource.isEmpty()) {
            return emptyList()
        }

        // The tag is inserted before any position row that names it.
        tagDao.insertTag(EstimatedAddedFactory.createEstimatedAddedTag().toEntity())

        val sourceEntityType = source.type.toEntity()
        return buildList {
            for ((idAtSource, addedAt) in addedAtByIdAtSource) {
                // Ids without a stored track are skipped, so the result can be shorter than the
                // input map.
                val track = sourceTrackDao.getBySourceAndIdAtSource(
                    sourceEntityType,
                    source.id,
                    idAtSource
                ) ?: continue

                // Position is fixed at 0, and the tag triple matches the one getEstimatedAddedAts
                // queries, so these rows are what it later reads back.
                val position = SourceTrackPlaylistPositionEntity(
                    sourceTrackId = track.id,
                    tagSource = SourceTypeEntity.Tangle,
                    sourceId = 0L,
                    tagIdAtSource = "estimated-added-at",
                    position = 0,
                    addedAt = addedAt,
                )
                sourceTrackPlaylistPositionDao.insert(position)
                add(position)
            }
        }
    }
}
