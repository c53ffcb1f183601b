package com.velnoro.p3.domain.sync.connect

import com.velnoro.djlibrary.domain.core.SourceType

/**
 * What connecting [type] would change, for a confirmation. The new counts are null when
 * they are not known.
 */
data class ConnectionPrompt(
    val type: SourceType,
    val previousAccountName: String?,
    val newAccountName: String?,
    val currentTrackCount: Int,
    val currentListCount: Int,
    val newTrackCount: Int?,
    val newListCount: Int?,
)
