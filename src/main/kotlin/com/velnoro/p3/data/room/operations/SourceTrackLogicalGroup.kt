package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.entities.SourceTrackEntity

/**
 * A logical group of SourceTrackEntity instances: one primary instance
 * and its companions.
 */
internal data class SourceTrackLogicalGroup(
    val primary: SourceTrackEntity,
    val companions: List<SourceTrackEntity>
) {
    /**
     * Returns all instances in the logical group (primary + companions)
     */
    val allInstances: List<SourceTrackEntity> get() = listOf(primary) + companions
}
