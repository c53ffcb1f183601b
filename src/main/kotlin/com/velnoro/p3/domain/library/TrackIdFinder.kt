/*
 * Looks up an existing repository track for an incoming title, artists, optional duration and
 * optional ISRC. It walks a capped list of candidate ids and loads each one in turn.
 */
package com.velnoro.p3.domain.library

import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.domain.merge.normalizeText
import kotlin.math.abs

object TrackIdFinder {
/**
 * Returns the id of the first candidate that matches by ISRC, or by title,
 * first artist and duration within the tolerance; null if none matches.
 */
suspend fun findTrackId(
    repository: TrackRepository,
    title: String,
    artists: List<String>,
    durationMs: Int?,
    isrc: String?,
    durationTolerance: Int,
    searchLimit: Int,
): Long? {
    val normalizedTitle = title.normalizeText()
    val normalizedArtist = artists.firstOrNull()?.normalizeText()
    // A blank ISRC becomes null, so an empty stored ISRC can never match it.
    val normalizedIsrc = isrc?.trim()?.uppercase()?.takeIf { it.isNotEmpty() }
    // Candidates are searched with the raw title and artists, and only the first searchLimit ids
    // are checked.
    val candidateIds = repository.findTrackIdCandidates(title, artists).take(searchLimit)

    for (trackId in candidateIds) {
        val track = repository.getTrackById(trackId)
        if (track == null) continue

        // Only the first source that carries an isrc metadata value is compared.
        val trackIsrc = track.sources.firstNotNullOfOrNull {
            it.getMetadataWithKey("isrc")?.trim()?.uppercase()
        }
        if (normalizedIsrc != null && normalizedIsrc == trackIsrc) {
            return trackId
        }

        if (track.trackInfo.title.normalizeText() != normalizedTitle) continue
        if (normalizedArtist != null) {
            val matchesArtist = track.trackInfo.artists.any { it.name.normalizeText() == normalizedArtist }
            if (!matchesArtist) continue
        }

        val candidateDuration = track.trackInfo.duration
        // A missing duration on either side passes this check; 200000 against 202500 with
        // tolerance 2000 differs by 2500 and is skipped.
        if (durationMs != null && candidateDuration != null &&
            abs(durationMs - candidateDuration) > durationTolerance
        ) {
            continue
        }

        return trackId
    }

    return null
}
}
