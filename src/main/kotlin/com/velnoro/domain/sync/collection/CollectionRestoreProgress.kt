/*
 * Immutable holder for the current restore phase, defaulting to Idle.
 */
package com.velnoro.domain.sync.collection

data class CollectionRestoreProgress(
    val phase: CollectionRestorePhase = CollectionRestorePhase.Idle,
)
