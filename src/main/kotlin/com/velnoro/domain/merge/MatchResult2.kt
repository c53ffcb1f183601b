package com.velnoro.domain.merge

/** Outcome of matching a track against a list of scored candidates. */
sealed interface MatchResult2 {
    /** Confident same track. */
    data class Same(val trackId: Long, val score: Double) : MatchResult2

    /** Within the similarity band. */
    data class Possible(val candidates: List<Pair<Long, Double>>) : MatchResult2

    /** Not the same. */
    data object None : MatchResult2

    /** Picks the outcome from a list of scored candidates. */
    companion object {
        fun resolve(scores: List<Pair<Long, Double>>): MatchResult2 {
            val ranked = scores
                .filter { (_, p) -> p >= 0.5 }
                .sortedByDescending { it.second }
            // Empty input, or no score of at least 0.5, gives None.
            val top = ranked.firstOrNull() ?: return None

            // For example, 0.95 over 0.92 differs by only 0.03, so the result is Possible, not
            // Same.
            val runnerUp = ranked.getOrNull(1)

            // Same only for a high score that clearly beats the next candidate
            return if (top.second >= 0.9 && (runnerUp == null || top.second - runnerUp.second >= 0.05))
                Same(trackId = top.first, score = top.second)
            else
                Possible(candidates = ranked)
        }
    }
}
