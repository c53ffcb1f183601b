package com.velnoro.p3.data.room.migration

import com.velnoro.app.data.preferences.PreferencesDao
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/**
 * Predicate over the job status keys held in preferences, answering:
 *
 *   - "Is job X terminal?" ([snapshot], [ready])
 *   - "Are all of these jobs terminal?" ([snapshotAll], [allReady])
 *
 * Pure function of the preferences store; no internal state. Each question
 * has a suspending point-in-time form and a Flow-returning observer.
 * A missing status counts as terminal.
 */
class MigrationGate(private val preferences: PreferencesDao) {

    /** Point-in-time: is the named job terminal right now? */
    suspend fun snapshot(jobKey: String): Boolean = isReady(preferences.get(jobKey))

    /**
     * Point-in-time: are all named jobs terminal right now? Empty input
     * collapses to `true` (vacuous truth).
     */
    suspend fun snapshotAll(jobKeys: Set<String>): Boolean {
        if (jobKeys.isEmpty()) return true
        return jobKeys.all { snapshot(it) }
    }

    /** Reactive: true iff the job is terminal. Distinct-until-changed. */
    fun ready(jobKey: String): Flow<Boolean> =
        preferences.observe(jobKey).map { isReady(it) }.distinctUntilChanged()

    /**
     * Reactive: true iff all named jobs are terminal. Empty input returns a
     * flow that emits `true` (no jobs to wait on). Distinct-until-changed.
     */
    fun allReady(jobKeys: Set<String>): Flow<Boolean> {
        // combine over zero flows completes without emitting, so observers would never get a
        // value; emitting true matches snapshotAll on empty input.
        if (jobKeys.isEmpty()) return flowOf(true)
        // combine emits only once every job flow has produced a value, then recomputes whenever
        // any key changes.
        return combine(jobKeys.map { ready(it) }) { states -> states.all { it } }
            .distinctUntilChanged()
    }

    private fun isReady(status: String?): Boolean = when (status) {
        // A key with no stored status, such as one never written, does not hold the gate closed.
        null -> true
        else -> status == "done"
    }
}
