/*
 * Ranks search results for one track. It pools tokens from the query and the track's title and
 * artists, and drops results that share none in their title or artists. The rest are scored by the
 * better of a MergeMatcher score and a token-overlap score. That score is adjusted for remix
 * mismatch, source count and boost. Results are then sorted high to low, with OpenSubsonic winning
 * ties.
 */
package com.velnoro.platform.search

import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.domain.merge.TrackComparisonData
import com.velnoro.domain.merge.normalizeText
import com.velnoro.p3.platform.matchcache.TrackMetadata

internal object TrackSearchRanker {
  fun rankCandidates(
    results: List<SearchContext>,
    query: String,
    metadata: TrackMetadata,
  ): List<SearchContext> {
    if (results.isEmpty()) return results
    val expectedTokens = queryTokens(query, metadata)
    // No expected tokens, for example when every word has one character, means nothing is filtered
    // out.
    val filtered = if (expectedTokens.isEmpty()) results else results.filter { sharesToken(expectedTokens, it.metadata) }
    // With zero or one result left, there is nothing to order.
    if (filtered.size <= 1) return filtered
    // The key is null only when both the metadata title and the query are blank, and then the
    // filtered order is returned unscored.
    val queryKey = buildMergeKey(query, metadata) ?: return filtered
    val queryIsRemix = REMIX_PATTERN.containsMatchIn(query)
    // The sort is stable, so results whose score and OpenSubsonic rank tie keep their input order.
    return filtered.map { result -> result to scoreCandidate(result, queryKey, expectedTokens, queryIsRemix) }
      .sortedWith(SourcePriorityComparator(compareByDescending { it.second }))
      .map { it.first }
  }

  private fun scoreCandidate(
    result: SearchContext,
    queryKey: TrackComparisonData,
    expectedTokens: Set<String>,
    queryIsRemix: Boolean,
  ): Double {
    val candidateKey = result.metadata.toMergeInput()
    val mergeScore = MergeMatcher.match(queryKey, candidateKey).score
    val overlapScore = overlapScore(expectedTokens, result.metadata)
    val base = maxOf(mergeScore, overlapScore)
    // A remix-like query never penalizes. Otherwise only a remix-like candidate title costs 0.15.
    val remixPenalty = if (queryIsRemix || !isRemixTitle(result.metadata.title)) 0.0 else 0.15
    val sourceBoost = (result.matches.size - 1).coerceAtLeast(0) * 0.02
    val identityBoost = result.boost * 0.1
    // Example: merge 0.8, overlap 0.9, a remix title for a plain query, 3 matches and boost 1
    // gives 0.9 - 0.15 + 0.04 + 0.1 = 0.89. The total is not clamped.
    return base - remixPenalty + sourceBoost + identityBoost
  }

  private fun overlapScore(expectedTokens: Set<String>, metadata: TrackMetadata): Double {
    if (expectedTokens.isEmpty()) return 0.0
    val titleTokens = metadata.title.orEmpty().tokenize()
    val artistTokens = metadata.artists.joinToString(" ").tokenize()
    val albumTokens = metadata.album.orEmpty().tokenize()
    val candidateTokens = titleTokens + artistTokens + albumTokens
    val overlap = expectedTokens.count { it in candidateTokens }.toDouble()
    // This is the fraction of expected tokens found in any of title, artists or album.
    val baseScore = overlap / expectedTokens.size.toDouble()
    if (baseScore == 0.0) return 0.0
    val artistMatch = expectedTokens.any { it in artistTokens }
    val titleMatch = expectedTokens.any { it in titleTokens }
    // The bonus needs at least one hit in both the title and the artists.
    val artistTitleBonus = if (artistMatch && titleMatch) 0.1 else 0.0
    val albumMatch = expectedTokens.any { it in albumTokens }
    // Tokens of the matched fields that the query did not ask for lower the score slightly.
    val extrasTokens = buildSet {
      addAll(titleTokens)
      if (artistMatch) addAll(artistTokens)
      if (albumMatch) addAll(albumTokens)
    }
    val extras = extrasTokens.count { it !in expectedTokens }
    // Example: 10 extra tokens give 1 / 1.3 ≈ 0.77. A base of 0.5 becomes about 0.38, plus a 0.1
    // bonus gives about 0.48. The sum is capped at 1.0.
    val extraPenalty = 1 / (1 + extras * 0.03)
    return (baseScore * extraPenalty + artistTitleBonus).coerceAtMost(1.0)
  }

  private fun queryTokens(query: String, metadata: TrackMetadata): Set<String> {
    // Album tokens are never expected, but a candidate's album can still add overlap.
    val tokens = query.tokenize().toMutableSet()
    tokens += metadata.title.orEmpty().tokenize()
    tokens += metadata.artists.joinToString(" ").tokenize()
    return tokens
  }

  private fun sharesToken(expectedTokens: Set<String>, metadata: TrackMetadata): Boolean {
    // Only title and artists count here, so an album-only hit does not keep a result.
    val candidateTokens = buildSet {
      addAll(metadata.title.orEmpty().tokenize())
      addAll(metadata.artists.joinToString(" ").tokenize())
    }
    return expectedTokens.any { it in candidateTokens }
  }

  private fun isRemixTitle(value: String?): Boolean =
    !value.isNullOrBlank() && REMIX_PATTERN.containsMatchIn(value)

  private fun buildMergeKey(query: String, metadata: TrackMetadata): TrackComparisonData? {
    // The metadata title wins. The query stands in only when that title is blank.
    val title = metadata.title?.trim()?.takeIf { it.isNotBlank() }
      ?: query.trim().takeIf { it.isNotBlank() }
      ?: return null
    val artists = metadata.artists.map { it.trim() }.filter { it.isNotBlank() }
    // The query side has no id, release date, BPM or key, so these are left empty.
    return TrackComparisonData(
      trackId = 0L,
      title = title,
      artists = artists,
      durationSeconds = metadata.durationSeconds?.toInt(),
      albumNames = listOfNotNull(metadata.album?.trim()?.takeIf { it.isNotBlank() }),
      releaseDate = null,
      bpm = null,
      key = null,
    )
  }

  /**
   * Artists are passed untrimmed. MergeMatcher.match trims them and removes repeats itself.
   */
  private fun com.velnoro.p3.platform.matchcache.TrackMetadata.toMergeInput(): TrackComparisonData =
    TrackComparisonData(
      trackId = 0L,
      title = title.orEmpty(),
      artists = artists,
      durationSeconds = durationSeconds?.toInt(),
      albumNames = listOfNotNull(album?.trim()?.takeIf { it.isNotBlank() }),
      releaseDate = releaseDate,
      bpm = bpm,
      key = key,
    )

  /**
   * Unlike SearchTokenizer, this does not strip accents, so an accented word and its plain form
   * are different tokens here.
   */
  private fun String.tokenize(): Set<String> {
    if (isBlank()) return emptySet()
    return normalizeText(this)
      .split(SEPARATOR)
      .asSequence()
      .map(String::trim)
      .filter { it.length > 1 }
      .toSet()
  }

  // On equal scores, candidates available from OpenSubsonic come first.
  private class SourcePriorityComparator(
    private val delegate: Comparator<Pair<SearchContext, Double>>,
  ) : Comparator<Pair<SearchContext, Double>> {
    override fun compare(
      a: Pair<SearchContext, Double>,
      b: Pair<SearchContext, Double>,
    ): Int {
      val scored = delegate.compare(a, b)
      if (scored != 0) return scored
      // Rank 0 for a result with an OpenSubsonic match sorts it ahead of rank 1.
      val osRank: (SearchContext) -> Int = { context ->
        if (context.matches.containsKey(SourceType.OpenSubsonic)) 0 else 1
      }
      return compareValues(osRank(a.first), osRank(b.first))
    }
  }

  private val SEPARATOR = Regex("[^\\p{L}\\p{N}]+")

  /**
   * The match is case-insensitive on word boundaries, so "Track (Extended Mix)" and "Live at Home"
   * both count as remixes.
   */
  private val REMIX_PATTERN = Regex(
    "\\b(remix|rmx|edit|vip|bootleg|instrumental|live|acoustic|remaster(ed)?|dub\\s*mix|club\\s*mix|extended(\\s*mix)?|radio\\s*edit)\\b",
    RegexOption.IGNORE_CASE,
  )
}
