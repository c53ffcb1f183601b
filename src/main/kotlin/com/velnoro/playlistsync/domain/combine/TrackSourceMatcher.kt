/*
 * Looks for a different library track that carries a usable source of a requested type and closely
 * matches a given track. The DAO narrows candidates by normalized title and artist names, and the
 * repository loads each one in full. Each candidate keeps its first eligible source, is scored
 * against the original track's tags, and becomes a platform search result. The highest score of at
 * least 50 wins.
 */
package com.velnoro.playlistsync.domain.combine

import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.djlibrary.domain.core.ImageItem
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.djlibrary.domain.core.TrackSource
import com.velnoro.domain.merge.MergeScore
import com.velnoro.domain.merge.fromTrack
import com.velnoro.domain.merge.normalizeText
import com.velnoro.platform.search.FoundPlatformTrack

/**
 * Finds cross-source matches for a track within the local library.
 */
class TrackSourceMatcher(
    private val trackDao: TrackDao,
    private val repository: TrackRepository
) {
    /**
     * Searches the entangled library for a track with a source that [targetType] can match
     * and that matches [track]. Sources whose id is in [excludeSourceIds] are skipped.
     * Candidates are scored with [MergeScore].
     * Returns the best match with a confidence of at least 50, or null.
     */
    suspend fun findBestMatch(
        track: EntangledTrack,
        targetType: SourceType,
        excludeSourceIds: Set<String>
    ): LibraryFileMatch? {
        // A blank title returns null before any query runs.
        if (track.trackInfo.title.isBlank()) return null

        val normalizedTitle = normalizeText(track.trackInfo.title)
        val normalizedArtists = track.trackInfo.artists.map { normalizeText(it.name) }

        // The DAO is given the track's own id to exclude, so a track never matches itself.
        val candidateIds = trackDao.getEntanglementCandidates(
            excludeTrackId = track.trackId,
            normalisedTitle = normalizedTitle,
            normalisedArtistNames = normalizedArtists
        )
        // Returning here skips building the source tags when no candidate exists.
        if (candidateIds.isEmpty()) return null

        val sourceTrackTags = track.fromTrack()

        // Ids the repository cannot resolve are dropped. Only the first source passing every check
        // is used per candidate. Candidates without one are skipped. maxByOrNull keeps the
        // earliest candidate on a tied score.
        return candidateIds
            .mapNotNull { id -> repository.getTrackById(id) }
            .mapNotNull { candidate ->
                val sourceToMap = candidate.sources.find { source: TrackSource ->
                    source.source.type.isMatchable() && 
                    targetType.canMatch(source.source.type) && source.idAtSource.isNotBlank() &&
                    source.idAtSource !in excludeSourceIds
                } ?: return@mapNotNull null

                // The score value is multiplied by 100 and truncated, so 0.497 becomes 49 and
                // fails the threshold below.
                val coreScore = (MergeScore.score(sourceTrackTags, candidate.fromTrack()).value * 100).toInt()

                // Artist names are joined with ", " and become null when that gives a blank
                // string. A URL cover fills coverUrl and a file cover fills coverPath.
                LibraryFileMatch(
                    file = FoundPlatformTrack(
                        sourceType      = sourceToMap.source.type,
                        idAtSource      = sourceToMap.idAtSource,
                        title           = candidate.trackInfo.title,
                        artist          = candidate.trackInfo.artists.joinToString(", ") { a -> a.name }.takeIf { it.isNotBlank() },
                        album           = candidate.albums.firstOrNull()?.info?.name,
                        durationSeconds = candidate.trackInfo.duration?.toLong(),
                        coverUrl        = (candidate.trackCover as? ImageItem.UrlItem)?.url,
                        entangledTrackId = candidate.trackId,
                        coverPath       = (candidate.trackCover as? ImageItem.FileItem)?.path
                    ),
                    confidence = coreScore
                )
            }
            .filter { it.confidence >= 50 }
            .maxByOrNull { it.confidence }
    }

    private companion object
}
