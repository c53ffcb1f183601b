package com.velnoro.p3.domain.fingerprint

/**
 * Whether two recordings carry the same audio, read from their fingerprint match.
 */
enum class AudioVerdict {
    Same,
    Different;

    companion object {
        /** Share of the smaller print's pairs that must line up at one offset. */
        private const val MIN_STRENGTH = 0.1

        /** Share of each recording's time buckets that the alignment must cover. */
        private const val MIN_COVERAGE = 0.5

        /**
         * Same when the best alignment holds at least [MIN_STRENGTH] of the pairs and covers
         * at least [MIN_COVERAGE] of both recordings; anything weaker is different audio.
         */
        fun fromMatch(match: AudioMatch): AudioVerdict =
            if (match.strength >= MIN_STRENGTH &&
                match.coverageA >= MIN_COVERAGE &&
                match.coverageB >= MIN_COVERAGE
            ) Same else Different
    }
}
