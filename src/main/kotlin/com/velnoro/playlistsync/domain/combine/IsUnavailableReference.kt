/*
 * Forwards unavailability checks for a source type and name to the combiner's isUnavailable.
 */
package com.velnoro.playlistsync.domain.combine

import com.velnoro.djlibrary.domain.core.SourceType

class IsUnavailableReference(
    private val referenceLock: CrossSourceCombiner,
) {
    fun isUnavailable(type: SourceType, name: String): Boolean =
        referenceLock.isUnavailable(type, name)
}
