/*
 * Restore key whose data-class equality compares the source type, source id and tag id together.
 */
package com.velnoro.data.sync

import com.velnoro.p3.data.room.entities.SourceTypeEntity

internal data class PlaylistRestoreKey(
    val tagSource: SourceTypeEntity,
    val sourceId: Long,
    val tagIdAtSource: String,
)
