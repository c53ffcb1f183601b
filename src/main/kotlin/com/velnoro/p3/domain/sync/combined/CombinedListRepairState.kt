/*
 * Immutable repair-screen snapshot; lost stays null until a check succeeds, and confirming holds
 * one pending track.
 */
package com.velnoro.p3.domain.sync.combined

data class CombinedListRepairState(
    val checking: Boolean = false,
    val lost: List<LostCombinedTrack>? = null,
    val confirming: LostCombinedTrack? = null,
    val message: String? = null
)
