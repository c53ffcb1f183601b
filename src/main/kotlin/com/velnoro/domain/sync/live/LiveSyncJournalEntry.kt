package com.velnoro.domain.sync.live

import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.app.domain.sync.TagSnapshot

/** One entry of the live sync journal. */
data class LiveSyncJournalEntry(
    val id: Long,
    val sourceId: Long,
    val sourceType: SourceType,
    val tagIdAtSource: String,
    val listName: String,
    val listKind: String,
    val writeKind: LiveSyncWriteKind,
    val runKind: SyncRunKind,
    val before: TagSnapshot?,
    val previousName: String?,
    val addedCount: Int,
    val removedCount: Int,
    val movedCount: Int,
    val createdAtMs: Long,
    val revertedAtMs: Long?,
)
