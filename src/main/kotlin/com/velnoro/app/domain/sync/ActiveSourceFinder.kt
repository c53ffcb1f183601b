/*
 * Returns the first Active YouTube source, but only after ExpiryPolicy finds its expiry window has
 * passed; no Active source, or one not yet expired, gives null.
 */
package com.velnoro.app.domain.sync

import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.SourceStatus
import com.velnoro.djlibrary.domain.core.SourceType
import kotlin.time.Clock

class ActiveSourceFinder(
    private val repository: SourceRepository,
    private val clock: Clock
) {
    suspend fun getActiveSource(): Source? {
        val youTubeSources = repository.getByType(SourceType.YouTube)
        val activeSource = youTubeSources.firstOrNull { it.status == SourceStatus.Active } ?: return null
        val lastSuccessful = repository.lastSuccessfulSyncAt(activeSource.source.id)
        // A source with no successful sync is timed from its updatedAt instead.
        val sourceExpiryStart = lastSuccessful ?: activeSource.updatedAt
        if (!ExpiryPolicy.isExpired(sourceExpiryStart, clock.now())) return null
        return activeSource.source
    }
}
