package com.velnoro.domain.merge

import com.velnoro.p3.domain.fingerprint.AudioVerdict

/**
 * Minimal interface for reading pairwise audio comparison verdicts.
 */
interface AudioVerdictSource {
    /**
     * Returns every verdict at once, keyed by a pair of IDs.
     */
    suspend fun loadVerdicts(): Map<Pair<Long, Long>, AudioVerdict>
}
