package com.velnoro.domain.sync.collection

import com.velnoro.p3.logging.Logger2
import kotlin.time.Clock

/**
 * Shared convergence detection and dwell/heal cooldown state machine for
 * collection heal cycles.
 *
 * All timestamps use epoch milliseconds in the [nowMs] timebase (default:
 * `kotlin.time.Clock.System.now()`). [recordHeal] returns a [Verdict].
 *
 * Futile heals are reported as warnings through [diagnosticsLog].
 */
class CollectionHealTracker(
    private val initialCooldownMs: Long,
    private val maxCooldownMs: Long,
    private val healThreshold: Int,
    private val diagnosticsLog: Logger2,
    private val nowMs: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) {
    /** Cooldown expiry per key, in epoch ms. */
    private val cooldownUntilMs = mutableMapOf<String, Long>()

    /** Next cooldown duration per key — doubles per cooldown window, capped at [maxCooldownMs]. */
    private val nextCooldownMs = mutableMapOf<String, Long>()

    /** Consecutive non-converged heals per key. */
    private val healStreaks = mutableMapOf<String, Int>()

    /** Value recorded at the previous heal for each key. */
    private val lastValues = mutableMapOf<String, String>()

    /**
     * Consecutive cooldown windows for this key. Reset only when the key
     * converges. Drives [isFutile].
     */
    private val futileStreaks = mutableMapOf<String, Int>()

    /** Outcome of a single [recordHeal] call. */
    data class Verdict(
        val converged: Boolean,
        /** Duration in ms of the cooldown window started by this call, if any. */
        val cooldownStartedMs: Long? = null,
    )

    /** Keys whose cooldown has not yet expired. */
    fun coolingKeys(): Set<String> {
        // A key whose expiry equals now is no longer cooling. Expired entries stay in the map
        // until the key converges.
        val now = nowMs()
        return cooldownUntilMs.filterValues { it > now }.keys
    }

    /** Remaining dwell ms for [key]; 0 if not cooling. */
    fun remainingCooldownMs(key: String): Long {
        // Unknown and expired keys both yield 0: a missing expiry is read as 0 and the difference
        // is clamped.
        val until = cooldownUntilMs[key] ?: 0L
        return (until - nowMs()).coerceAtLeast(0L)
    }

    /** True iff any currently-cooling key is futile (≥3 consecutive windows). */
    fun isFutile(): Boolean =
        coolingKeys().any { (futileStreaks[it] ?: 0) >= 3 }

    /**
     * Record the outcome of a heal tick.
     * - [converged] true → reset the streak and clear the cooldown state for [key].
     * - [converged] false with no previous value, or a previous value equal to
     *   [expected] → increment the streak and start a cooldown once the streak
     *   reaches [healThreshold].
     * - otherwise → not converged, no state change besides the recorded value.
     */
    fun recordHeal(
        key: String,
        expected: String,
        value: String,
        converged: Boolean,
        differing: Int,
    ): Verdict {
        val prev = lastValues[key]
        // Stored before branching, so the next call always compares against this tick's value,
        // whatever the verdict.
        lastValues[key] = value

        // A null previous value counts as a stall, so a key's first non-converged tick grows the
        // streak.
        return when {
            converged -> {
                healStreaks[key] = 0
                cooldownUntilMs.remove(key)
                nextCooldownMs.remove(key)
                futileStreaks.remove(key) // window count resets on convergence
                Verdict(converged = true)
            }

            // the previous value differs from the expected one: not a stall
            prev != null && prev != expected -> Verdict(converged = false)

            else -> {
                // The streak is not reset when a window starts, so every later stall at or past
                // the threshold opens another, longer window.
                val streak = (healStreaks[key] ?: 0) + 1
                healStreaks[key] = streak
                diagnosticsLog.warn(tag = TAG) {
                    "Collection sync heal futile for $key (streak=$streak differing=$differing)"
                }
                // A cooldown window starts once the streak reaches the threshold.
                val started =
                    if (streak >= healThreshold) startCooldown(key) else null
                Verdict(converged = false, cooldownStartedMs = started)
            }
        }
    }

    /**
     * Heal recording with retry logic.
     * - `differing == 0` → convergence; reset the streak.
     * - `differing != 0`, previous value equal to [expected] and not [converged]
     *   → increment the streak and start a cooldown once it reaches [healThreshold].
     * - otherwise → reset the streak; not converged.
     */
    fun recordHealWithRetry(
        key: String,
        expected: String,
        differing: Int,
        converged: Boolean,
    ): Verdict {
        val prev = lastValues[key]
        // Stores expected rather than an observed value, so a repeat with the same expected counts
        // as a stall here and in recordHeal.
        lastValues[key] = expected

        return when {
            // Unlike recordHeal, convergence here leaves the cooldown expiry, next duration and
            // window count in place.
            differing == 0 -> {
                healStreaks[key] = 0
                Verdict(converged = true)
            }

            prev == expected && !converged -> {
                val streak = (healStreaks[key] ?: 0) + 1
                healStreaks[key] = streak
                val started = if (streak >= healThreshold) startCooldown(key) else null
                Verdict(converged = false, cooldownStartedMs = started)
            }

            else -> {
                healStreaks[key] = 0
                Verdict(converged = converged && differing == 0)
            }
        }
    }

    // ------------------------------------------------------------------

    private fun startCooldown(key: String): Long {
        // With initial 30000 and max 120000, windows last 30000, 60000, then 120000, and 120000
        // for every later window.
        val duration = (nextCooldownMs[key] ?: initialCooldownMs).coerceAtMost(maxCooldownMs)
        cooldownUntilMs[key] = nowMs() + duration
        nextCooldownMs[key] = (duration * 2).coerceAtMost(maxCooldownMs)
        // The window count feeds isFutile. It grows with each window and resets only on
        // convergence in recordHeal.
        val window = (futileStreaks[key] ?: 0) + 1
        futileStreaks[key] = window
        diagnosticsLog.warn(tag = TAG) { "heal cooldown · $key · ${duration / 1000}s (window #$window)" }
        return duration
    }

    private companion object {
        private const val TAG = "CollectionHealCooldowns"
    }
}
