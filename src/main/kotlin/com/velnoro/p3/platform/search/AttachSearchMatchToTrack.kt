/*
 * Attaches a platform search match to an existing track as a TrackSource, with cover artwork when
 * the match provides one. attach first ensures an Apple Music or Bandcamp source instance exists,
 * remembering its id only if this call created it. It then runs the attach and afterwards asks the
 * source repository to delete that new instance if it is unused. The attach path checks the match
 * id and picks the first configured instance of the match's type. It refuses ids already bound to
 * a different track, enriches Bandcamp matches, and writes the source and cover through
 * TrackRepository. Refusals and repository failures come back as AttachError values.
 */
package com.velnoro.p3.platform.search

import arrow.core.Either
import arrow.core.left
import arrow.core.right
import com.velnoro.djlibrary.domain.core.ImageItem
import com.velnoro.djlibrary.domain.core.Marker
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.djlibrary.domain.core.TrackSource
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.platform.BandcampApiClient
import com.velnoro.music.platform.SearchMatch
import com.velnoro.platform.search.AttachError
import com.velnoro.platform.search.MatchFinder

internal class AttachSearchMatchToTrack(
    private val trackRepository: TrackRepository,
    private val sourceRepository: SourceRepository,
    private val bandcampClient: BandcampApiClient,
    private val logger: Logger2,
) {
    suspend fun attach(
        trackId: Long,
        match: SearchMatch,
    ): Either<AttachError, Unit> {
        // This must run before the attach, because it may create the source instance that
        // attachMatchToTrack then looks up with getByType.
        val preExistingInstanceTrackId = findExistingTrackId(match)
        return attachMatchToTrack(trackId, match).also { result ->
            // A source instance created just for this attach is dropped again if nothing uses it.
            if (preExistingInstanceTrackId != null) {
                // The cleanup runs whether the attach succeeded or failed, and also passes the
                // attach result through unchanged.
                sourceRepository.deleteIfUnusedPending(preExistingInstanceTrackId)
            }
        }
    }

    private suspend fun findExistingTrackId(match: SearchMatch): Long? {
        // Only Apple Music and Bandcamp get an instance created on demand; for any other type
        // nothing is created, so the attach needs an instance that is already configured.
        return when (match.sourceType) {
            SourceType.AppleMusic ->
                findExistingTrackIdForSource(match, "Apple Music") {
                    sourceRepository.getOrCreateAppleMusic()
                }
            SourceType.Bandcamp ->
                findExistingTrackIdForSource(match, "Bandcamp") {
                    sourceRepository.getOrCreateBandcamp()
                }
            else -> null
        }
    }

    // Yields the instance id only when the instance did not exist before this call.
    private suspend fun findExistingTrackIdForSource(
        match: SearchMatch,
        sourceName: String,
        getOrCreateInstance: suspend () -> Either<Marker, Source>,
    ): Long? {
        val idAtSource = MatchFinder.getMatchId(match)
        // A missing or blank id returns before anything is created, so a match the attach will
        // reject leaves no new instance behind.
        if (idAtSource.isNullOrBlank()) return null

        // This is checked before getOrCreateInstance and includes disabled instances, so a
        // disabled instance counts as pre-existing and is never scheduled for deletion.
        val hadExistingInstance = sourceRepository.getByTypeIncludingDisabled(match.sourceType).isNotEmpty()

        // A creation failure is only logged; the attach still proceeds and no instance is marked
        // for cleanup.
        return getOrCreateInstance()
            .fold(
                ifLeft = { error ->
                    logger.warn(TAG) {
                        "Failed to ensure $sourceName source instance before attach: $error"
                    }
                    null
                },
                ifRight = { createdInstance -> if (hadExistingInstance) null else createdInstance.id },
            )
    }

    private suspend fun attachMatchToTrack(
        trackId: Long,
        match: SearchMatch,
    ): Either<AttachError, Unit> {
        val idAtSource = MatchFinder.getMatchId(match)
        if (idAtSource.isNullOrBlank()) {
            logger.warn(TAG) {
                "Refusing to attach search match: no extractable id (platform=${match.sourceType})"
            }
            return Either.Left(AttachError.Failed)
        }

        // Takes the first instance returned for the type, using getByType rather than the
        // IncludingDisabled lookup used above.
        val instance =
            sourceRepository
                .getByType(match.sourceType)
                .firstOrNull()
                ?.source
        if (instance == null) {
            logger.warn(TAG) {
                "Refusing to attach search match: no configured local instance (platform=${match.sourceType})"
            }
            return Either.Left(AttachError.Failed)
        }

        val existingTrackId = trackRepository.findTrackIdBySource(instance, idAtSource)
        // Re-attaching an id already linked to the same track passes through. For example,
        // existing 7 with target 7 continues, while existing 7 with target 9 is refused with
        // AlreadyOnAnotherTrack(7).
        if (existingTrackId != null && existingTrackId != trackId) {
            logger.warn(TAG) {
                "Refusing to attach search match: platform already belongs to track " +
                    "$existingTrackId (targetTrackId=$trackId, platform=${match.sourceType}, idAtSource=$idAtSource)"
            }
            return Either.Left(AttachError.AlreadyOnAnotherTrack(existingTrackId))
        }

        // Runs before the artwork lookup, which reads from the enriched match.
        val hydratedMatch = enrichBandcampMatch(match)
        // idAtSource comes from the original match, so enrichment can change the cover but not the
        // stored id.
        val instanceToAttach =
            TrackSource(
                source = instance,
                idAtSource = idAtSource,
            )

        val artworkUrl = MatchFinder.getArtworkUrl(hydratedMatch)
        val coverImage = artworkUrl?.let { ImageItem.UrlItem(it) }
        logger.warn(TAG) {
            "Attaching search match to track $trackId: platform=${match.sourceType} " +
                "idAtSource=$idAtSource hasCover=${coverImage != null}"
        }

        // Any repository failure collapses to AttachError.Failed, and its detail is dropped.
        return trackRepository
            .attachPlatformInstancesToTrack(
                trackId = trackId,
                sources = listOf(instanceToAttach),
                cover = coverImage,
            ).fold(
                ifLeft = { AttachError.Failed.left() },
                ifRight = { Unit.right() },
            )
    }

    private suspend fun enrichBandcampMatch(match: SearchMatch): SearchMatch {
        // Only Bandcamp matches whose track lacks a streaming URL are enriched; a null track also
        // counts as lacking one.
        if (match !is SearchMatch.BandcampMatch || match.track?.streamingUrl != null) return match
        // Any thrown error is logged and the unenriched match is used instead, so a failed lookup
        // does not block the attach.
        return runCatching { bandcampClient.enrichMatch(match) }
            .onFailure { error ->
                logger.warn(TAG) {
                    "Bandcamp hydration failed before attach: ${error.message}"
                }
            }.getOrDefault(match)
    }

    private companion object {
        const val TAG = "AttachSearchMatchToTrack"
    }
}
