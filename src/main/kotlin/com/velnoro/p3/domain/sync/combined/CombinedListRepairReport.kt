package com.velnoro.p3.domain.sync.combined

import com.velnoro.djlibrary.domain.core.SourceType

/**
 * Tracks from unchecked sources are not in lost, so an empty lost list does not mean nothing is
 * lost.
 */
data class CombinedListRepairReport(
    val lost: List<LostCombinedTrack>,
    /**
     * Sources that couldn't be checked.
     */
    val unchecked: Set<SourceType>
)
