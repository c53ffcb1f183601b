/*
 * Scores how well two tracks match. Each track's title is stripped of decorations, and its artist
 * names are cleaned, trimmed, emptied names dropped and repeats removed. TitleCleaner.mergeWith
 * then expands each side into variants, using one pooled artist list. Every left variant is scored
 * against every right variant, and the highest MergeScore wins.
 */
package com.velnoro.platform.search

import com.velnoro.domain.merge.SimilarityScorer.MergeScore
import com.velnoro.domain.merge.TrackComparisonData

/**
 * Compares two tracks after cleaning their titles and artist names, scoring every
 * title/artist variant of one against every variant of the other and keeping the best.
 */
object MergeMatcher {

    fun match(
        left: TrackComparisonData,
        right: TrackComparisonData,
        extraArtists: Collection<String> = emptyList(),
    ): MergeScore {
        val normalizedLeft = left.normalized()
        val normalizedRight = right.normalized()
        // Both sides get the same pool: the caller's extras first, then each side's cleaned
        // artists, repeats included.
        val seedArtists = (extraArtists + normalizedLeft.artists + normalizedRight.artists)

        val mergedLeft = TitleCleaner.mergeWith(normalizedLeft, seedArtists)
        val mergedRight = TitleCleaner.mergeWith(normalizedRight, seedArtists)

        // maxBy needs at least one pair, so each mergeWith call must yield at least one variant.
        return mergedLeft.asSequence()
            .flatMap { leftVariant -> mergedRight.asSequence().map { rightVariant -> MergeScore.of(leftVariant, rightVariant) } }
            .maxBy { it.score }
    }

    fun TrackComparisonData.normalized(): TrackComparisonData {
        // A null result becomes an empty title, so the copy always has a title.
        val cleanedTitle = TitleCleaner.removeDecorations(title) ?: ""
        val cleanedArtists = artists
            .mapNotNull { TitleCleaner.cleanChannelName(it)?.trim()?.takeIf { name -> name.isNotEmpty() } }
            .distinct()
        return copy(
            title = cleanedTitle,
            artists = cleanedArtists,
        )
    }
}
