package com.velnoro.p3.data.room.daos

import com.velnoro.p3.data.room.entities.SourceTypeEntity

/**
 * Per-tag classification values, identified by tag source, source id and tag id at source.
 */
data class TagListClassificationUpdate(
    val tagSource: SourceTypeEntity,
    val sourceId: Long,
    val tagIdAtSource: String,
    val platformListKind: String,
    val visibility: String,
    val canGetTracks: Boolean,
    val canAddTracks: Boolean,
    val canRemoveTracks: Boolean,
    val hasOrder: Boolean,
    val canReorder: Boolean,
    val allowsDuplicateTracks: Boolean,
    val canRenameAtSource: Boolean,
    val canDeleteAtSource: Boolean,
    val canPlaceInFolder: Boolean
)
