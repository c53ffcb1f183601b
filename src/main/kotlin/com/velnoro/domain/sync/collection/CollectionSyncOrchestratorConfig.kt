package com.velnoro.domain.sync.collection

import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

/**
 * Tunable pieces of the collection-sync orchestrator's internal behavior.
 * Set once at construction.
 */
data class CollectionSyncOrchestratorConfig(
    /** Max outbox rows submitted per batch. */
    val outboxBatchSize: Int = 2000,
    /** Page size for pulls. */
    val pullPageSize: Int = 2000,
    /** Paging size for the snapshot-skeleton phase. */
    val snapshotSkeletonPageSize: Int = 64,
    /** Whether to proceed despite a paid price signal. */
    val paidOverride: Boolean = false,
    /** Consecutive futile heals before applying a cooldown. */
    val healFutileThreshold: Int = 2,
    val healCooldownInitialMs: Long = 60.seconds.inWholeMilliseconds,
    val healCooldownMaxMs: Long = 15.minutes.inWholeMilliseconds,
    /** Consecutive idle cycles before each periodic backstop. */
    val idleBackstopCycles: Int = 5,
    /** Idle-cycle interval for the backstop when counts matched. */
    val idleCountMatchedBackstopCycles: Int = 20,
    val orderedCatchUpMaxRows: Long = 2000,
    val orderedCatchUpShareOfLive: Double = 0.25,
    val orderedCatchUpMinRows: Long = 500,
    val progressMinRows: Long = 1000,
    val progressMinOpenMs: Long = 8.seconds.inWholeMilliseconds,
)
