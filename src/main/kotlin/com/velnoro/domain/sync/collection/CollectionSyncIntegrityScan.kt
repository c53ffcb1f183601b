/*
 * Bundles a scan's gaps, newly uncapturable tracks, sources checked and time taken.
 */
package com.velnoro.domain.sync.collection

data class CollectionSyncIntegrityScan(
    val gaps: List<SourceGap>,
    val newlyUncapturable: List<UncapturableSourceTrack>,
    val sourcesChecked: Int,
    val tookMs: Long,
)
