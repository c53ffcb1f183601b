/*
 * Pairs a conflict type with its optional chosen resolution and options.
 */
package com.velnoro.p3.domain.sync.merge

data class PlaylistConflict(
    val type: ConflictType,
    val resolution: ConflictResolution?,
    val options: List<ConflictOption>
)
