/*
 * Writes domain track colors through the DAO as entities and exposes the stored entities back as a
 * flow of domain colors.
 */
package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.daos.TrackColorDao
import com.velnoro.p3.data.room.entities.TrackColorEntity
import com.velnoro.djlibrary.domain.core.TrackColor
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class TrackColorOperations(
    private val trackColorDao: TrackColorDao
) {
    suspend fun upsertTrackColor(color: TrackColor) {
        trackColorDao.upsert(
            TrackColorEntity(color.id, color.name)
        )
    }

    /**
     * Each list the DAO emits is mapped element by element, keeping its order and size.
     */
    fun observeTrackColors(): Flow<List<TrackColor>> =
        trackColorDao.observeColors()
            .map { entities -> entities.map { TrackColor(it.colorId, it.name) } }
}
