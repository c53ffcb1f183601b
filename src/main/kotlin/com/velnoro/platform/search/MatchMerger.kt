/*
 * Gathers search matches from several sources into a deduplicated list of SearchContext entries.
 * Each new entry is merged into an existing one that shares a source match id, a key, or a similar
 * enough title. addMatch turns a raw match into cleaned metadata and hands it to addEntry, which
 * finds a target index under a mutex and then either merges or appends. Two maps hold positions in
 * the entries list and are updated alongside each merge or append, while clear resets all three
 * structures.
 */
package com.velnoro.platform.search

import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.domain.merge.TrackComparisonData
import com.velnoro.music.platform.SearchMatch
import com.velnoro.p3.platform.matchcache.TrackMetadata
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MatchMerger(
    private val similarityThreshold: Double,
) {
    /**
     * Held by addEntry so that the lookup and the following merge or append run as one step.
     */
    private val mutex = Mutex()
    private val entries = mutableListOf<SearchContext>()
    /**
     * Positions stay valid because entries are only replaced in place or appended, never removed
     * singly.
     */
    private val indexBySourceKey = mutableMapOf<Pair<SourceType, String?>, Int>()
    private val indexByTitle = mutableMapOf<String, Int>()

    fun clear() {
        entries.clear()
        indexBySourceKey.clear()
        indexByTitle.clear()
    }

    suspend fun addMatch(match: SearchMatch) {
        val info = match.matchInfo
        val cleanedArtist = TitleCleaner.cleanChannelName(info?.artist)
        val cleanedTitle = TitleCleaner.extractTitle(info?.title, cleanedArtist)
        // The artist is cleaned first so extractTitle can use it when cleaning the title, and only
        // then are decorations removed.
        val normalizedTitle = TitleCleaner.removeDecorations(cleanedTitle)
        val artists = listOfNotNull(cleanedArtist)
        val metadata = TrackMetadata(
            title = normalizedTitle,
            artists = artists,
            album = info?.album,
            albumCoverUrl = MatchFinder.getArtworkUrl(match),
            durationSeconds = info?.durationSeconds,
            releaseDate = info?.releaseDate,
        )
        // The new entry holds only this one source's match and a score of 0.
        addEntry(
            SearchContext(
                metadata = metadata,
                matches = mapOf(match.sourceType to match),
                score = 0.0,
            )
        )
    }

    suspend fun addEntry(entry: SearchContext) {
        mutex.withLock {
            val index = findMatchIndex(entry)
            if (index != null) {
                mergeInto(index, entry)
            } else {
                appendEntry(entry)
            }
        }
    }

    fun getEntries(): List<SearchContext> = entries.toList()

    /**
     * Checks run in a fixed order and the first hit wins: a source and match id hit, then a key
     * hit, then the best fuzzy title score.
     */
    private fun findMatchIndex(entry: SearchContext): Int? {
        entry.matches.forEach { (source, match) ->
            val id = MatchFinder.getMatchId(match)
            if (id != null) indexBySourceKey[source to id]?.let { return it }
        }
        entry.key?.let { key ->
            indexByTitle[key]?.let { return it }
        }
        entry.matches.forEach { (source, match) ->
            val id = MatchFinder.getMatchId(match)
            if (id != null) indexBySourceKey[source to id]?.let { return it }
        }
        // A blank title can't be compared, so such an entry is appended rather than fuzzy-matched.
        if (entry.metadata.title.isNullOrBlank()) return null

        val entryInfo = createMergeInfo(entry.metadata, entry.matches.keys)
        // Pools the artists of every stored entry plus the new one, and passes that pool to
        // MergeMatcher for each comparison.
        val commonArtists = (entries.flatMap { it.metadata.artists } + entryInfo.artists).distinct()

        var bestIndex: Int? = null
        // Starting from the threshold means a candidate must reach it to count. Because ties use
        // >=, the later index wins: with threshold 0.8 and scores 0.85 at index 0 and 0.85 at
        // index 3, the result is 3.
        var bestScore = similarityThreshold
        entries.forEachIndexed { index, candidate ->
            if (candidate.metadata.title.isNullOrBlank()) return@forEachIndexed
            val candidateInfo = createMergeInfo(candidate.metadata, candidate.matches.keys)
            val score = MergeMatcher.match(entryInfo, candidateInfo, commonArtists).score
            if (score >= bestScore) {
                bestScore = score
                bestIndex = index
            }
        }
        return bestIndex
    }

    private fun mergeInto(
        index: Int,
        entry: SearchContext,
    ) {
        val existing = entries[index]
        val mergedMatches = existing.matches.toMutableMap()
        // When both sides hold the same source type, the incoming match replaces the stored one.
        mergedMatches.putAll(entry.matches)

        val mergedKey = existing.key ?: entry.key
        val mergedScore = maxOf(existing.score, entry.score)

        // The stored metadata stays primary unless its title is blank and the incoming one is not.
        val useEntry = existing.metadata.title.isNullOrBlank() && entry.metadata.title.isNullOrBlank().not()
        val existingPrimary = if (useEntry) entry.metadata else existing.metadata
        val existingSecondary = if (existingPrimary === existing.metadata) entry.metadata else existing.metadata

        // Artwork is taken from the primary, then the stored entry, then the incoming entry, and
        // last from the first merged match that yields a URL.
        val mergedArtwork = listOf(
            existingPrimary.albumCoverUrl,
            existing.metadata.albumCoverUrl,
            entry.metadata.albumCoverUrl,
        ).firstOrNull { !it.isNullOrBlank() } ?: mergedMatches.values.firstNotNullOfOrNull { match ->
            MatchFinder.getArtworkUrl(match)
        }
        val mergedArtists = if (existingPrimary.artists.isNotEmpty()) existingPrimary.artists else existingSecondary.artists
        val mergedAlbum = listOf(existingPrimary.album, existingSecondary.album).firstOrNull { !it.isNullOrBlank() }
        val mergedDuration = existingPrimary.durationSeconds ?: existingSecondary.durationSeconds
        val mergedReleaseDate = listOf(existingPrimary.releaseDate, existingSecondary.releaseDate).firstOrNull { !it.isNullOrBlank() }

        // copy keeps the primary's title and any field not overridden here.
        val mergedMetadata = existingPrimary.copy(
            artists = mergedArtists,
            album = mergedAlbum,
            albumCoverUrl = mergedArtwork ?: existingPrimary.albumCoverUrl,
            durationSeconds = mergedDuration,
            releaseDate = mergedReleaseDate,
        )

        entries[index] = SearchContext(
            key = mergedKey,
            metadata = mergedMetadata,
            matches = mergedMatches,
            score = mergedScore,
        )

        // Only the incoming matches need indexing, because the stored ones already point at this
        // index.
        entry.matches.forEach { (source, match) ->
            indexBySourceKey[source to MatchFinder.getMatchId(match)] = index
        }
        mergedKey?.let { indexByTitle[it] = index }
    }

    private fun appendEntry(entry: SearchContext) {
        // The size taken before add is the position the new entry lands at.
        val index = entries.size
        entries.add(entry)
        entry.matches.forEach { (source, match) ->
            indexBySourceKey[source to MatchFinder.getMatchId(match)] = index
        }
        entry.key?.let { indexByTitle[it] = index }
    }

    private fun createMergeInfo(
        metadata: TrackMetadata,
        sources: Set<SourceType>,
    ): TrackComparisonData {
        // Duration is only compared when no source is known or one of the sources reports reliable durations.
        val allowDuration = sources.isEmpty() || sources.any { it.hasReliableDuration() }
        // A null title becomes an empty string, and the album becomes a one-item list or an empty
        // one.
        return TrackComparisonData(
            trackId = 0,
            title = metadata.title ?: "",
            artists = metadata.artists,
            durationSeconds = if (allowDuration) metadata.durationSeconds?.toInt() else null,
            albumNames = metadata.album?.let(::listOf).orEmpty(),
            releaseDate = metadata.releaseDate,
            bpm = metadata.bpm,
            key = metadata.key,
        )
    }
}
