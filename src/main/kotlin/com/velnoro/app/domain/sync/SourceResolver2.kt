package com.velnoro.app.domain.sync

import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.SourceType
import kotlinx.coroutines.flow.first

class SourceResolver2(
    private val sourceType: SourceType,
    private val sourceRepository: SourceRepository,
) {

    private var selectedSource: Source? = null

    /**
     * Returns the previously resolved source while it is still registered for
     * [sourceType], otherwise the first registered one; null when there is none.
     */
    suspend fun resolveSource(): Source? {
        // Only the flow's first emission is read, so this reflects the sources registered at call
        // time.
        val sourceIds = sourceRepository.observeByType(sourceType)
            .first()
            .map { it.source }

        // The earlier choice is kept only while its id is still registered for this type.
        // Otherwise the first registered source is used.
        val resolved = selectedSource?.takeIf { selected ->
            sourceIds.any { it.id == selected.id }
        } ?: sourceIds.firstOrNull()

        // An empty result keeps the earlier selection.
        if (resolved != null) selectedSource = resolved
        return resolved
    }
}
