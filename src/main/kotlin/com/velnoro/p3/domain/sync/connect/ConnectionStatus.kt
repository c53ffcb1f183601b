package com.velnoro.p3.domain.sync.connect

import com.velnoro.djlibrary.domain.core.SourceType

/**
 * The pending conflict prompt of [SourceConnectionGuard]: connecting [type] as another account
 * than the one whose [trackCount] tracks and [tagCount] lists are stored. [incomingTrackCount]
 * is null when the incoming account's tracks are not known.
 */
data class ConnectionStatus(
    val type: SourceType,
    val priorAccountName: String?,
    val newAccountName: String?,
    val trackCount: Int,
    val tagCount: Int,
    val incomingTrackCount: Int?,
    val label: String?,
)
