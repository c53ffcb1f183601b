package com.velnoro.app.domain.sync

/**
 * Progress tracking for interrupted sync sessions
 */
data class InterruptedSessionProgress(
    val sessionId: Long,
    val completedTagIds: Set<String>,
    val completedLinkGroupIds: Set<Long>,
    val totalTagCount: Int,
    val startedAt: Long
)
