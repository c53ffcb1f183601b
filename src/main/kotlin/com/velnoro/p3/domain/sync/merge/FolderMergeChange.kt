/*
 * One folder change; previousName is filled only for Renamed entries.
 */
package com.velnoro.p3.domain.sync.merge

data class FolderMergeChange(
    val name: String,
    val type: FolderChangeType,
    val previousName: String? = null,
)
