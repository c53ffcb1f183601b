package com.velnoro.p3.data.room.components

import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.mappers.SourceInstanceMapper
import com.velnoro.djlibrary.domain.core.Source

/**
 * Resolves [Source] instances from persistence by their numeric id.
 */
class SourceResolver(
    private val sourceInstanceDao: SourceInstanceDao,
    private val sourceInstanceMapper: SourceInstanceMapper,
) {

    /**
     * Retrieves a [Source] by its ID, or null if not found.
     */
    suspend fun getSourceOrNull(id: Long): Source? {
        // A missing row returns null before the mapper is called, so the mapper only ever receives
        // an existing entity.
        val entity = sourceInstanceDao.getById(id) ?: return null
        return sourceInstanceMapper.toDomain(entity)
    }

    /**
     * Retrieves a [Source] instance by its ID.
     *
     * @throws IllegalArgumentException if no source exists with the given ID.
     */
    suspend fun getSource(id: Long): Source {
        // Shares the lookup above; only absence becomes the exception, naming the id.
        return getSourceOrNull(id)
            ?: throw IllegalArgumentException("Source with id $id not found")
    }
}
