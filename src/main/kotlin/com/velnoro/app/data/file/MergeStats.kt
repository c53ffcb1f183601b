/*
 * Snapshot of merge progress for one Source: the current activity, processed and total counts,
 * created, deleted and updated tag counts, and any errors.
 */
package com.velnoro.app.data.file

import com.velnoro.djlibrary.domain.core.Source

data class MergeStats(
    val source: Source,
    val currentActivity: String,
    val processedCount: Int,
    val totalCount: Int,
    val createdTags: Int,
    val deletedTags: Int,
    val updatedTags: Int,
    val errors: List<String>
) : SyncStats
