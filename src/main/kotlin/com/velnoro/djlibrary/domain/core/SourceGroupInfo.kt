package com.velnoro.djlibrary.domain.core

/**
 * A grouped source display unit: a primary source plus its companion sources.
 */
data class SourceGroupInfo(
    val primary: SourceInfo,
    val companions: List<SourceInfo>,
    val status: SourceStatus,
    val pendingChanges: Int
) {
    /**
     * Name and type always come from the primary; companions never affect them.
     */
    val displayName: String get() = primary.source.displayName
    val type: SourceType get() = primary.source.type
}
