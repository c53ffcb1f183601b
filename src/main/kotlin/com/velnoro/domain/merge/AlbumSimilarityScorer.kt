package com.velnoro.domain.merge

import kotlin.math.abs

/**
 * Scores album-level similarity for a pair of [AlbumComparisonData].
 *
 * Scoring dimensions (weights for full-data path, sum = 1.0):
 *   - Exact name match:        0.05  (binary: 1.0 or 0.0)
 *   - Normalised name match:   0.15  (binary)
 *   - Artist-name overlap:     0.20  (Jaccard coefficient)
 *   - Source identity match:   0.30  (same source + ID = definite match)
 *   - Parent track overlap:    0.20  (Jaccard on track ID sets)
 *   - Track count ratio:       0.10  (1 - |a-b|/max(a,b))
 *
 * The last three dimensions are optional. When they are absent, the weights of
 * the dimensions that do have data are rescaled so the effective score is not
 * artificially suppressed.
 */
object AlbumSimilarityScorer {

    data class SimilarityResult(
        val score: Double,
        val nameExactScore: Double,
        val nameNormalisedScore: Double,
        val artistOverlapScore: Double,
        /**
         * Source-identity match tier. `null` when at least one side has no
         * source identities; the scorer then rescales the remaining
         * dimensions' weights instead of treating this as zero overlap.
         */
        val sourceIdentityScore: Double?,
        /**
         * Parent-track overlap. `null` when at least one side has no parent
         * track IDs. Same rescale-vs-penalize distinction as [sourceIdentityScore].
         */
        val trackOverlapScore: Double?,
        /**
         * Track-count ratio. `null` when at least one side reports zero tracks.
         */
        val trackCountScore: Double?,
    )

    fun score(a: AlbumComparisonData, b: AlbumComparisonData): SimilarityResult {
        /**
         * Blank names throw IllegalArgumentException, so callers must filter them out before
         * scoring.
         */
        require(a.name.isNotBlank() && b.name.isNotBlank()) {
            "AlbumSimilarityScorer must not be called with blank album names"
        }
        val nameExactScore: Double
        val nameNormalisedScore: Double
        /**
         * The "exact" match still ignores case and surrounding whitespace.
         */
        val exactNameMatch = a.name.trim().lowercase() == b.name.trim().lowercase()
        val normalisedNameMatch = NameNormalizer.normalize(a.name) == NameNormalizer.normalize(b.name)
        nameExactScore = if (exactNameMatch) 1.0 else 0.0
        nameNormalisedScore = if (normalisedNameMatch) 1.0 else 0.0

        /**
         * With neither name matching, the score is zero and the other dimensions are never
         * computed, so they are reported as 0.0 or null.
         */
        if (!exactNameMatch && !normalisedNameMatch) {
            return SimilarityResult(0.0, nameExactScore, nameNormalisedScore, 0.0, null, null, null)
        }

        val artistScore = artistOverlap(a.artistNames, b.artistNames)
        val idScore = sourceIdentityScore(a.sourceIdentities, b.sourceIdentities)
        val trackScore = trackOverlap(a.parentTrackIds, b.parentTrackIds)
        val trackCountRatio = trackCountScore(a.trackCount, b.trackCount)

        // Dimensions that are always available
        val alwaysDims = listOf(
            Dim(nameExactScore, 0.05),
            Dim(nameNormalisedScore, 0.15),
            Dim(artistScore, 0.20),
        )
        // Optional dimensions; `null` means the scorer had no input and
        // shouldn't penalize the score for it.
        val optionalDims: List<Dim> = listOfNotNull(
            idScore?.let { Dim(it, 0.30) },
            trackScore?.let { Dim(it, 0.20) },
            trackCountRatio?.let { Dim(it, 0.10) },
        )

        // Rescale so that present dimensions sum to 1.0
        val activeDimWeight = alwaysDims.sumOf { it.weight } + optionalDims.sumOf { it.weight }
        val missingDimWeight = listOf(
            idScore to 0.30,
            trackScore to 0.20,
            trackCountRatio to 0.10,
        ).filter { it.first == null }.sumOf { it.second }
        /**
         * activeDimWeight is at least 0.40 from the always-present dims. Example: with only the
         * source identity missing, the factor is 1.0 / 0.70 ≈ 1.43. With all three optional dims
         * missing, it is 1.0 / 0.40 = 2.5, so matching names plus full artist overlap reach 1.0,
         * which the 0.85 cap below then limits.
         */
        val rescaleFactor = if (activeDimWeight > 0) (activeDimWeight + missingDimWeight) / activeDimWeight else 1.0
        var score = (alwaysDims + optionalDims).sumOf { it.score * it.weight * rescaleFactor }

        // Cap the score when little data is available, to avoid inflated
        // confidence for weak matches.
        if (activeDimWeight < 0.50) score = minOf(score, 0.85)

        return SimilarityResult(
            score = score.coerceIn(0.0, 1.0),
            nameExactScore = nameExactScore,
            nameNormalisedScore = nameNormalisedScore,
            artistOverlapScore = artistScore,
            sourceIdentityScore = idScore,
            trackOverlapScore = trackScore,
            trackCountScore = trackCountRatio,
        )
    }

    private fun artistOverlap(a: List<String>, b: List<String>): Double {
        val setA = NameNormalizer.normalizeArtistNames(a)
        val setB = NameNormalizer.normalizeArtistNames(b)
        // An empty artist list on either side scores 0.0 rather than null, so it lowers the score
        // instead of being rescaled away.
        if (setA.isEmpty() || setB.isEmpty()) return 0.0
        val intersection = setA.intersect(setB).size.toDouble()
        val union = setA.union(setB).size.toDouble()
        return if (union > 0) intersection / union else 0.0
    }

    /**
     * Tri-state: `null` when at least one side has no source identities;
     * `1.0` on an exact (source, album ID, source ID) overlap; `0.8` when only
     * source and album ID overlap; otherwise `0.0`.
     */
    private fun sourceIdentityScore(
        a: List<AlbumSourceIdentity>,
        b: List<AlbumSourceIdentity>,
    ): Double? {
        // Missing identities on either side are rescaled away rather than counted as a mismatch.
        if (a.isEmpty() || b.isEmpty()) return null
        // Exact tuple overlap first, then source + album ID regardless of source ID.
        val setA = a.map { Triple(it.albumSource, it.albumIdAtSource, it.sourceId) }.toSet()
        val setB = b.map { Triple(it.albumSource, it.albumIdAtSource, it.sourceId) }.toSet()
        // A full (source, album ID, source ID) match takes priority over the 0.8 partial tier.
        if (setA.intersect(setB).isNotEmpty()) return 1.0
        val stableKeysA = a.map { it.albumSource to it.albumIdAtSource }.toSet()
        val stableKeysB = b.map { it.albumSource to it.albumIdAtSource }.toSet()
        if (stableKeysA.intersect(stableKeysB).isNotEmpty()) return 0.8
        return 0.0
    }

    /** Tri-state: `null` if either side has no parent tracks, else Jaccard. */
    private fun trackOverlap(a: Set<Long>, b: Set<Long>): Double? {
        if (a.isEmpty() || b.isEmpty()) return null
        val intersection = a.intersect(b).size.toDouble()
        val union = a.union(b).size.toDouble()
        return if (union > 0) intersection / union else 0.0
    }

    /** Tri-state: `null` if either side reports zero tracks, else ratio. */
    private fun trackCountScore(a: Int, b: Int): Double? {
        if (a == 0 || b == 0) return null
        // Example: 10 and 12 tracks give 1 - 2/12 ≈ 0.83.
        return (1.0 - abs(a - b).toDouble() / maxOf(a, b)).coerceAtLeast(0.0)
    }

    private data class Dim(val score: Double, val weight: Double)
}
