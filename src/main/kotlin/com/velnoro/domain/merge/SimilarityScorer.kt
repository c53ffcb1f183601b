package com.velnoro.domain.merge

import com.velnoro.p3.domain.fingerprint.AudioVerdict
import kotlin.math.abs

/**
 * Scores how likely two tracks are the same recording, from their titles, artists, durations
 * and albums (see [TrackComparisonData]).
 *
 * Weights (sum = 1.0): title 0.45, artists 0.35, duration 0.15, albums 0.05. A dimension that
 * one side has no data for is left out and the weights of the others are rescaled, as
 * [AlbumSimilarityScorer] does. Titles that share nothing score 0.
 */
object SimilarityScorer {

    data class MergeScore(
        val score: Double,
        val titleScore: Double,
        val artistScore: Double?,
        val durationScore: Double?,
        val albumScore: Double?,
    ) {
        /** Same as [score]; read under this name by callers. */
        val value: Double get() = score

        /** The text score that [SimilarityScorer.v2Score] combines with an audio verdict. */
        fun v2Score(): Double = score

        companion object {
            fun of(left: TrackComparisonData, right: TrackComparisonData): MergeScore = SimilarityScorer.score(left, right)

            fun score(left: TrackComparisonData, right: TrackComparisonData): MergeScore = SimilarityScorer.score(left, right)

            /** A stored suggestion score combined with an audio verdict. */
            fun combine(score: Double, verdict: AudioVerdict?): Double = v2Score(score, verdict)
        }
    }

    fun compare(left: TrackComparisonData, right: TrackComparisonData): MergeScore = score(left, right)

    fun compute(left: TrackComparisonData, right: TrackComparisonData): MergeScore = score(left, right)

    /**
     * Best score over the plain tracks and their "Artist - Title" readings (see
     * [mergeWithArtists]), each with the artists named in "feat." brackets added.
     */
    fun score(left: TrackComparisonData, right: TrackComparisonData): MergeScore {
        val leftVariants = listOfNotNull(left, left.mergeWithArtists(right.artists))
        val rightVariants = listOfNotNull(right, right.mergeWithArtists(left.artists))
        return leftVariants.flatMap { l -> rightVariants.map { r -> scorePair(l.canonical ?: l, r.canonical ?: r) } }
            .maxBy { it.score }
    }

    /**
     * Combines a text score with an audio verdict: the same audio lifts the score to at least
     * 0.9 (auto-mergeable), different audio drops it to 0; without a verdict it stays.
     */
    fun v2Score(textScore: Double, verdict: AudioVerdict?): Double = when (verdict) {
        null -> textScore
        AudioVerdict.Same -> maxOf(textScore, 0.9)
        AudioVerdict.Different -> 0.0
        else -> textScore
    }

    private fun scorePair(a: TrackComparisonData, b: TrackComparisonData): MergeScore {
        val title = titleScore(a, b)
        if (title == 0.0) return MergeScore(0.0, 0.0, null, null, null)
        val artist = artistScore(a, b)
        val duration = durationScore(a, b)
        val album = albumScore(a, b)

        val dims = listOfNotNull(
            title to 0.45,
            artist?.let { it to 0.35 },
            duration?.let { it to 0.15 },
            album?.let { it to 0.05 },
        )
        val activeWeight = dims.sumOf { it.second }
        var score = dims.sumOf { it.first * it.second } / activeWeight
        // A title alone is weak evidence.
        if (artist == null) score = minOf(score, 0.85)
        return MergeScore(score.coerceIn(0.0, 1.0), title, artist, duration, album)
    }

    private fun titleScore(a: TrackComparisonData, b: TrackComparisonData): Double = when {
        a.titleKey.isNotEmpty() && a.titleKey == b.titleKey -> 1.0
        a.fuzzyKey.isNotEmpty() && a.fuzzyKey == b.fuzzyKey -> 0.85
        else -> similarity(tokenize(a.title), tokenize(b.title))
    }

    /** Null when one side has no artists. */
    private fun artistScore(a: TrackComparisonData, b: TrackComparisonData): Double? {
        val namesA = a.artists.normalizeArtistNames()
        val namesB = b.artists.normalizeArtistNames()
        if (namesA.isEmpty() || namesB.isEmpty()) return null
        if (namesA == namesB) return 1.0
        return maxOf(
            namesA.intersect(namesB).size.toDouble() / namesA.union(namesB).size,
            similarity(a.artistTokens, b.artistTokens),
        )
    }

    /** Null when one side has no duration. */
    private fun durationScore(a: TrackComparisonData, b: TrackComparisonData): Double? {
        val da = a.durationSeconds?.takeIf { it > 0 } ?: return null
        val db = b.durationSeconds?.takeIf { it > 0 } ?: return null
        val diff = abs(da - db)
        return when {
            diff <= 2 -> 1.0
            diff <= 5 -> 0.8
            diff <= 15 -> 0.4
            else -> 0.0
        }
    }

    /** Null when one side has no album. */
    private fun albumScore(a: TrackComparisonData, b: TrackComparisonData): Double? {
        if (a.albumNames.isEmpty() || b.albumNames.isEmpty()) return null
        val keysA = a.albumNames.map(::normalizeText).toSet()
        val keysB = b.albumNames.map(::normalizeText).toSet()
        if (keysA.intersect(keysB).isNotEmpty()) return 1.0
        return similarity(tokenize(a.albumNames.joinToString(" ")), tokenize(b.albumNames.joinToString(" ")))
    }
}

/** Read as `MergeScore.score(a, b)`. */
typealias MergeScore = SimilarityScorer.MergeScore
