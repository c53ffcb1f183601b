package com.velnoro.p3.domain.fingerprint

import com.velnoro.p3.data.room.daos.MergeSuggestionDao
import com.velnoro.domain.merge.SimilarityScorer
import com.velnoro.p3.logging.Logger2
import com.velnoro.app.platform.features.DevOptionsFlagStateSource
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce

/**
 * Rescores pending merge suggestions with audio fingerprint matches. While the
 * developer-options flag is on, changes of the auto-merge trigger are debounced and then
 * every pending suggestion's track pair is matched; a suggestion whose combined score
 * falls below 0.5 is removed as different audio, any other changed score is updated.
 */
class FingerprintMatcher(
    private val devOptions: DevOptionsFlagStateSource,
    private val autoMergeTrigger: StateFlow<Int>,
    private val repository: FingerprintRepository,
    private val mergeSuggestionDao: MergeSuggestionDao,
    private val matcher: FingerprintMatcher2,
    private val dispatcher: CoroutineDispatcher,
    private val scope: CoroutineScope,
    private val clock: Clock,
    private val logger: Logger2,
) {
    private var started = false

    /**
     * Starts observing the auto-merge trigger. While the developer-options flag is off,
     * trigger changes are ignored outright; flipping it off mid-debounce cancels the
     * pending match too. Idempotent.
     */
    fun start() {
        if (started) return
        started = true
        scope.launch {
            // collectLatest cancels the inner debounced collection whenever the flag emits, so
            // turning it off drops any pending run and turning it on starts a fresh one.
            devOptions.audioFingerprintsEnabled.collectLatest { enabled ->
                if (enabled) {
                    // A StateFlow replays its current value, so a run follows one window after
                    // enabling even without a new trigger.
                    autoMergeTrigger.debounce(FingerprintWindow.windowDuration).collect {
                        mergePendingSuggestions()
                    }
                }
            }
        }
    }

    /**
     * For each pending suggestion, loads the stored match result for its track pair or
     * computes and stores a fresh one, then rescores the suggestion. Pairs with a missing
     * fingerprint or a failed match keep their current score.
     *
     * @return The number of matches freshly computed (not loaded from the store).
     */
    suspend fun mergePendingSuggestions(): Int {
        val suggestions = mergeSuggestionDao.getPendingSuggestions(limit = Int.MAX_VALUE)
        // Loaded once per run, so two suggestions with the same pair in one run both compute and
        // save a match.
        val stored = repository.loadAllMatches()
        var computed = 0
        var lifted = 0
        var removed = 0

        for (suggestion in suggestions) {
            val key = suggestion.trackIdA to suggestion.trackIdB
            // The ordered pair is the key, matching the A-then-B order used when saving.
            val match = stored[key] ?: run {
                // run is inline, so continue skips to the next suggestion, bypassing the yield
                // below.
                val fingerprintA = repository.loadFingerprintBytes(suggestion.trackIdA) ?: continue
                val fingerprintB = repository.loadFingerprintBytes(suggestion.trackIdB) ?: continue
                val freshlyComputed = try {
                    withContext(dispatcher) { matcher.match(fingerprintA, fingerprintB) }
                } catch (e: Exception) {
                    if (e is CancellationException) throw e // cancellation is passed on, not logged
                    logger.warn("AudioMatchService") { matchFailure(key, e) }
                    continue // a failed pair keeps its current score
                }
                repository.saveMatch(suggestion.trackIdA, suggestion.trackIdB, freshlyComputed)
                computed++
                freshlyComputed
            }
            val audioConfidence = match.toVerdict()

            // Combine the suggestion's score with the audio match confidence.
            val newScore = SimilarityScorer.MergeScore.combine(suggestion.score, audioConfidence)
            // A score below 0.5 deletes the suggestion even when it was already below 0.5 before
            // combining.
            if (newScore < 0.5) {
                // The audio differs: the suggestion is dropped.
                mergeSuggestionDao.deletePendingSuggestion(suggestion.id)
                removed++
            } else if (newScore != suggestion.score) {
                mergeSuggestionDao.updatePendingScore(suggestion.id, newScore, clock.now().toEpochMilliseconds())
                lifted++
            }
            yield() // let other coroutines run between suggestions
        }
        // Runs that changed nothing stay silent.
        if (computed > 0 || lifted > 0 || removed > 0) {
            logger.info("AudioMatchService") {
                matchSummary(computed, lifted, removed)
            }
        }
        // Loaded matches still rescore suggestions, so a run can update or remove them and return
        // 0.
        return computed
    }

    /** Message body for a failed pair match, handed lazily to the logger. */
    private fun matchFailure(pair: Pair<Long, Long>, exception: Exception): String =
        "Could not match tracks ${pair.first} and ${pair.second}: ${exception.message}"

    /** Message body for the run summary, handed lazily to the logger. */
    private fun matchSummary(computed: Int, lifted: Int, removed: Int): String =
        "Matched $computed pairs: $lifted suggestions lifted, $removed removed as different audio"
}
