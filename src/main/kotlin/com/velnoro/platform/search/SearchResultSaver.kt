package com.velnoro.platform.search

import arrow.core.Either
import com.velnoro.djlibrary.domain.core.AlbumInfo
import com.velnoro.djlibrary.domain.core.AlbumSource
import com.velnoro.djlibrary.domain.core.CapturedTagFactory
import com.velnoro.djlibrary.domain.core.ImageItem
import com.velnoro.djlibrary.domain.core.LocalTagFactory
import com.velnoro.djlibrary.domain.core.Marker
import com.velnoro.djlibrary.domain.core.Metadata
import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourcedTrack
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TagSource
import com.velnoro.djlibrary.domain.core.TrackAddToTagRequest
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.djlibrary.domain.core.TrackSource
import com.velnoro.music.platform.BandcampSource
import com.velnoro.music.platform.SearchMatch
import com.velnoro.music.platform.opensubsonic.OpenSubsonicOwnership
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.platform.youtube.api.YouTubeApi
import com.velnoro.platform.search.permalink.CopyIdResolver
import kotlin.time.Clock
import kotlin.time.Instant
import java.util.concurrent.CancellationException

/**
 * Saves a cross-platform [SearchContext] to the local library. The primary match becomes the
 * track's source and every other usable match is saved as an extra source of the same track.
 */
class SearchResultSaver(
    private val repository: TrackRepository,
    private val sourceRepository: SourceRepository,
    private val platformMatcher: BandcampSource,
    private val youTubeApi: YouTubeApi,
    private val logger: Logger2,
    private val permalinkResolver: CopyIdResolver?,
) {
    /**
     * Returns Left when the title is blank, no match is usable or the save fails, Right(null) when
     * the saved track can't be found again by its primary source, and otherwise Right with the
     * track id.
     */
    suspend fun saveSearchResult(
        searchContext: SearchContext,
        inbox: SearchFilingInbox? = null,
        /**
         * When set, matches of this type sort first, so one of them becomes the primary.
         */
        targetType: SourceType? = null,
        /**
         * When set, only matches of this source's type are saved, and this instance is used for
         * them unless a match names its own instance.
         */
        sourceInstance: Source? = null,
    ): Either<Marker, Long?> {
        // A null title becomes empty here, so it is rejected by the blank check just like
        // whitespace.
        val title = searchContext.metadata.title?.trim().orEmpty()
        if (title.isBlank()) {
            logger.warn("SaveSearchResultUseCase") {
                "Refusing to save search result with blank title (tangleId=${searchContext.tangleId})"
            }
            return Either.Left(Marker.instance)
        }
        // When a source instance is given, restrict the matches considered to its type so the primary
        // (and any extra siblings) are all from that platform.
        val matches = if (sourceInstance != null) {
            // Only the match map is narrowed. Title, tangle id and album still come from the full
            // context.
            searchContext.copy(matches = searchContext.matches.filterKeys { it == sourceInstance.type })
        } else {
            searchContext
        }
        // Make sure the Apple Music / Bandcamp source instances exist; the ids of ones created just
        // now come back so they can be removed again if nothing ends up using them.
        val resolvedTrackIds = lookupTrackIds(matches)
        val saveResult = persistTrackWithSources(
            title = title,
            searchContext = searchContext,
            matches = matches,
            inbox = inbox,
            preferredType = targetType,
            preferredSource = sourceInstance,
        )
        // Source instances created for this save are dropped again if they stayed unused.
        for (id in resolvedTrackIds) {
            // This runs whether the save succeeded or not, so an instance created for this save
            // but left unused is still removed.
            sourceRepository.deleteIfUnusedPending(id)
        }
        return saveResult
    }

    private suspend fun persistTrackWithSources(
        title: String,
        searchContext: SearchContext,
        matches: SearchContext,
        inbox: SearchFilingInbox?,
        preferredType: SourceType?,
        preferredSource: Source?,
    ): Either<Marker, Long?> {
        val discoveredMatches = findMatches(matches, preferredType, preferredSource)
        if (discoveredMatches.isEmpty()) {
            logger.warn("SaveSearchResultUseCase") {
                "Refusing to save search result: no platform with both an extractable id and " +
                    "a configured local instance (matches=${searchContext.matches.keys})"
            }
            return Either.Left(Marker.instance)
        }

        // Resolve missing Bandcamp ids first, then fill in missing Bandcamp details and YouTube durations.
        val resolved = discoveredMatches
            .map { resolvePermalink(it) }
            .map { enrichMatch(it) }

        // This can't be out of range: discoveredMatches is non-empty and both maps keep its size.
        val primary = resolved[0]
        val extras = resolved.drop(1)

        val trackMetadata = buildList {
            // A blank tangle id is left out rather than stored empty.
            searchContext.tangleId?.takeIf { it.isNotBlank() }?.let { tangleId ->
                add(Metadata("tangleId", tangleId))
            }
            addAll(buildMetadata(primary.match))
        }

        val trackSources = extras.map { sourceMatch ->
            TrackSource(
                source = sourceMatch.source,
                idAtSource = sourceMatch.idAtSource,
                metadata = buildMetadata(sourceMatch.match),
            )
        }

        val albumArtUrl = TrackMerger.getCoverUrl(matches, resolved)
        val albumArtItem = albumArtUrl?.let { url -> ImageItem.UrlItem(url) }

        val albumName = searchContext.metadata.album?.trim()?.takeIf { it.isNotBlank() }
        val albumInfo = albumName?.let {
            AlbumInfo(name = it, albumCover = albumArtItem)
        }
        // A non-zero Bandcamp album id is the album's id at the source; other matches fall back
        // to the album name.
        val albumKey = albumName?.let { name ->
            val bandcampAlbumId = (primary.match as? SearchMatch.BandcampMatch)?.track?.albumId
            // A Bandcamp album id of 0 counts as unknown, so the album name becomes the key
            // instead.
            val idAtSource = if (bandcampAlbumId != null && bandcampAlbumId != 0L) {
                bandcampAlbumId.toString()
            } else {
                name
            }
            // The album is keyed under the primary's source even when its id is just the album
            // name.
            AlbumSource(source = primary.source, idAtSource = idAtSource)
        }

        // Without a duration in the search metadata, take the first one a YouTube match carries.
        val baseMetadata = matches.metadata
        // This is the first YouTube duration in sorted order, taken after enrichment, so a fetched
        // duration counts too.
        val metadataWithDuration = if (baseMetadata.durationSeconds == null) {
            baseMetadata.copy(
                durationSeconds = resolved.firstNotNullOfOrNull { rm ->
                    (rm.match as? SearchMatch.YouTubeMatch)?.matchInfo?.durationSeconds
                },
            )
        } else {
            baseMetadata
        }
        val info = TrackMerger.toTrackInfo(metadataWithDuration, title)

        val sourced = SourcedTrack(
            rootSource = TrackSource(
                source = primary.source,
                idAtSource = primary.idAtSource,
                // Same id the album source carries.
                albumIdAtSource = albumKey?.idAtSource,
                metadata = trackMetadata,
            ),
            trackInfo = info,
            tagsAtSource = emptyList(),
            metaSources = trackSources,
            albumSource = albumKey,
            albumInfo = albumInfo,
            trackCover = albumArtItem,
        )

        // On failure nothing further is written; the caller still removes the unused instances.
        val upsertResult = repository.saveTrack(sourced)
        when (upsertResult) {
            is Either.Left -> return Either.Left(upsertResult.value)
            is Either.Right -> {}
        }

        // The id is looked up again by the primary's source and id. If none is found, neither the
        // inbox tag nor the saved-at stamp is written.
        val trackId = repository.findTrackIdBySource(primary.source, primary.idAtSource)
            ?: return Either.Right(null)
        val now = Clock.System.now()
        // Adding to the inbox and stamping saved-at exclude each other; only one of them runs.
        if (inbox != null) {
            addToInbox(trackId = trackId, tag = resolveInboxTag(inbox), addedAt = now)
        } else {
            // No inbox: still stamp the local saved-at moment.
            stampSavedAt(trackId, now)
        }
        return Either.Right(trackId)
    }

    /**
     * Returns the tag for the given inbox, creating it when it doesn't exist yet. If creating it
     * fails, the failure is logged and the unsaved tag is returned.
     */
    private suspend fun resolveInboxTag(inbox: SearchFilingInbox): Tag {
        val tag = when (inbox) {
            SearchFilingInbox.SavedFromCapture -> {
                val tagName = "saved-from-capture"
                val fresh = CapturedTagFactory.createCapturedTag()
                val captureSource = CapturedTagFactory.createCaptureSource()
                // With no Tangle instance configured, the capture source stands in as the tag's
                // source.
                val tangleSource = sourceRepository.getByType(SourceType.Tangle)
                    .firstOrNull()?.source as? Source.Tangle
                    ?: captureSource
                val existing = repository.getTag(tagName, tangleSource)
                // An existing tag is returned before createTag, so a second save doesn't create a
                // duplicate.
                if (existing != null) return existing
                fresh.copy(source = TagSource.Active(source = tangleSource, id = tagName))
            }
        }
        val insert = repository.createTag(tag)
        return when (insert) {
            is Either.Right -> insert.value
            is Either.Left -> {
                logger.warn("SaveSearchResultUseCase") {
                    "Failed to create $inbox inbox tag; save will continue without a persisted inbox tag"
                }
                // The returned tag isn't persisted, but the caller still tries to add the track to
                // it, and a failure there is only logged.
                tag
            }
        }
    }

    /** Adds the saved track to the inbox tag; a failure is only logged. */
    private suspend fun addToInbox(
        trackId: Long,
        tag: Tag,
        addedAt: Instant,
    ) {
        val addResult = repository.addTagToTracks(
            listOf(TrackAddToTagRequest(trackId = trackId, null, addedAt = addedAt)),
            tag = tag,
        )
        if (addResult is Either.Left) {
            logger.warn("SaveSearchResultUseCase") {
                "Saved track $trackId but could not add it to the filing inbox"
            }
        }
    }

    /** Save without an inbox tag, but still stamp the local "saved here" moment. */
    private suspend fun stampSavedAt(trackId: Long, savedAt: Instant) {
        val localTag = LocalTagFactory.createLocalTag()
        val result = repository.stampLocalSavedAt(trackId, localTag, savedAt)
        if (result is Either.Left) {
            logger.warn("SaveSearchResultUseCase") {
                "Saved track $trackId but could not stamp its local saved-at timestamp"
            }
        }
    }

    /**
     * Ensures the Apple Music and Bandcamp source instances exist when the context has a match with a
     * usable id for them. Returns the ids of instances that did not exist before.
     */
    private suspend fun lookupTrackIds(searchContext: SearchContext): List<Long> {
        val appleMusicSourceId: Long? = searchContext.matches[SourceType.AppleMusic]?.let { match ->
            val idAtSource = MatchFinder.getMatchId(match)
            if (idAtSource.isNullOrBlank()) return@let null
            // This is checked before getOrCreate and counts disabled instances, so an instance
            // that already existed, even disabled, is never reported as new and never deleted
            // afterwards.
            val hadInstance = sourceRepository.getByTypeIncludingDisabled(SourceType.AppleMusic).isNotEmpty()
            when (val source = sourceRepository.getOrCreateAppleMusic()) {
                is Either.Right -> if (!hadInstance) source.value.id else null
                is Either.Left -> {
                    logger.warn("SaveSearchResultUseCase") {
                        "Failed to ensure Apple Music source instance: ${source.value}"
                    }
                    null
                }
            }
        }

        val bandcampSourceId: Long? = searchContext.matches[SourceType.Bandcamp]?.let { match ->
            val idAtSource = MatchFinder.getMatchId(match)
            // An instance is only ensured when the match has a non-blank id, the same test
            // findMatches applies, so no instance is created for a match that can't be saved.
            if (idAtSource.isNullOrBlank()) return@let null
            val hadInstance = sourceRepository.getByTypeIncludingDisabled(SourceType.Bandcamp).isNotEmpty()
            when (val source = sourceRepository.getOrCreateBandcamp()) {
                is Either.Right -> if (!hadInstance) source.value.id else null
                is Either.Left -> {
                    logger.warn("SaveSearchResultUseCase") {
                        "Failed to ensure Bandcamp source instance: ${source.value}"
                    }
                    null
                }
            }
        }

        return listOfNotNull(appleMusicSourceId, bandcampSourceId)
    }

    /**
     * Fills in the track id (and the album id, when missing) of a Bandcamp match whose track id is
     * still 0, using the permalink resolver. Other matches are returned unchanged.
     */
    private suspend fun resolvePermalink(rm: ResolvedMatch): ResolvedMatch {
        val bandcamp = rm.match as? SearchMatch.BandcampMatch ?: return rm
        val track = bandcamp.track ?: return rm
        // A track id of 0 means it is still unresolved; any other value is kept as is.
        if (track.id != 0L) return rm // already has a track id
        val resolver = permalinkResolver ?: return rm
        val ids = try {
            resolver.resolveCopyIds(bandcamp.webUrl)
        } catch (e: Exception) {
            // Coroutine cancellation must propagate, and catching Exception would otherwise
            // swallow it.
            if (e is CancellationException) throw e
            logger.warn("SaveSearchResultUseCase") {
                "Bandcamp id lookup failed for ${bandcamp.webUrl}: ${e.message}"
            }
            return rm
        } ?: return rm
        // Only a null album id is replaced; an existing one, including 0, is kept.
        val updatedTrack = track.copy(id = ids.trackId, albumId = track.albumId ?: ids.albumId)
        val updatedBandcamp = bandcamp.copy(track = updatedTrack)
        // idAtSource is updated too, so the saved source uses the resolved id rather than the old
        // one.
        return rm.copy(idAtSource = ids.trackId.toString(), match = updatedBandcamp)
    }

    private suspend fun enrichMatch(rm: ResolvedMatch): ResolvedMatch {
        return when (val match = rm.match) {
            // Bandcamp matches without a streaming URL get hydrated.
            is SearchMatch.BandcampMatch -> {
                if (match.track?.streamingUrl == null) {
                    try {
                        rm.copy(match = platformMatcher.enrichMatch(match))
                    } catch (t: Exception) {
                        if (t is CancellationException) throw t
                        logger.warn("SaveSearchResultUseCase") {
                            "Bandcamp hydration failed for ${rm.idAtSource}: ${t.message}"
                        }
                        rm
                    }
                } else {
                    rm
                }
            }
            is SearchMatch.YouTubeMatch -> {
                val info = match.matchInfo
                // A lookup is only made when the duration is missing. A null result or a failure
                // leaves the match as it was.
                if (info?.durationSeconds == null) {
                    try {
                        val duration = youTubeApi.getVideoDuration(rm.idAtSource)
                        if (duration != null) {
                            rm.copy(
                                match = match.copy(
                                    matchInfo = (info ?: SearchMatch.MatchInfo(null, null, null, null))
                                        .copy(durationSeconds = duration.toLong()),
                                ),
                            )
                        } else {
                            rm
                        }
                    } catch (t: Exception) {
                        if (t is CancellationException) throw t
                        logger.warn("SaveSearchResultUseCase") {
                            "YouTube duration fetch failed for ${rm.idAtSource}: ${t.message}"
                        }
                        rm
                    }
                } else {
                    rm
                }
            }
            else -> rm
        }
    }

    private suspend fun findMatches(
        searchContext: SearchContext,
        preferredType: SourceType?,
        preferredSource: Source?,
    ): List<ResolvedMatch> =
        searchContext.matches
            .entries
            .sortedWith(
                compareBy(
                    {
                        // A chosen source type sorts first, so it wins the primary slot.
                        if (preferredType != null && it.key == preferredType) 0 else 1
                    },
                    { supportedSourceTypes.indexOf(it.key).takeIf { idx -> idx >= 0 } ?: Int.MAX_VALUE },
                ),
            )
            .mapNotNull { (sourceType, match) ->
                val idAtSource = MatchFinder.getMatchId(match)
                if (idAtSource.isNullOrBlank()) return@mapNotNull null
                // A PlainTextMatch carries the exact instance it came from, not just a platform type,
                // so only that instance is used for it.
                val resolvedSource = if (match is SearchMatch.PlainTextMatch) {
                    // The preferred source is ignored here. If no instance of this type has the
                    // match's own source id, the match is dropped.
                    sourceRepository.getByType(sourceType).firstOrNull { it.source.id == match.source.id }?.source
                } else {
                    // The preferred source only applies when its type matches; otherwise the first
                    // configured instance of the type is used.
                    preferredSource?.takeIf { it.type == sourceType }
                        ?: sourceRepository.getByType(sourceType).firstOrNull()?.source
                }
                // A platform with no configured local instance can't hold the track, so its match
                // is skipped.
                if (resolvedSource == null) return@mapNotNull null
                ResolvedMatch(sourceType, resolvedSource, idAtSource, match)
            }

    companion object {
        /**
         * Without a preferred type, this order picks the primary: a Spotify match wins over Tidal,
         * and so on down the list.
         */
        val supportedSourceTypes = listOf(
            SourceType.Spotify,
            SourceType.Tidal,
            SourceType.AppleMusic,
            SourceType.YouTube,
            SourceType.Soundcloud,
            SourceType.Bandcamp,
            SourceType.Discogs,
        )

        /** The link a saved match keeps as its "url" metadata, if it has one. */
        fun canonicalUrl(match: SearchMatch): String? =
            buildMetadata(match).firstOrNull { it.key == "url" }?.value

        fun buildMetadata(match: SearchMatch): List<Metadata> = buildList {
            when (match) {
                is SearchMatch.BandcampMatch -> {
                    add(Metadata("url", match.webUrl))
                    match.track?.streamingUrl?.takeIf { it.isNotBlank() }?.let {
                        add(Metadata("streaming_url", it))
                    }
                }
                is SearchMatch.SearchMatchEntry -> add(Metadata("url", match.permalinkUrl))
                is SearchMatch.DiscogsMatch -> add(Metadata("url", match.releaseUrl))
                is SearchMatch.YouTubeMatch -> add(Metadata("url", match.url))
                is SearchMatch.AppleMusicResult -> {
                    // An Apple Music result adds a url only when trackViewUrl is non-blank.
                    // Spotify and Tidal matches add none.
                    match.match.trackViewUrl?.takeIf { it.isNotBlank() }?.let { add(Metadata("url", it)) }
                }
                is SearchMatch.SpotifyMatch -> Unit
                is SearchMatch.TidalMatch -> Unit
                is SearchMatch.PlainTextMatch -> add(
                    Metadata("ownership", OpenSubsonicOwnership.None.value),
                )
            }
            // The ISRC is trimmed and uppercased, e.g. " gbabc2400001 " becomes "GBABC2400001". A
            // blank ISRC is left out.
            val isrc = match.matchInfo?.isrc?.trim()?.takeIf { it.isNotBlank() }
            if (isrc != null) add(Metadata("isrc", isrc.uppercase()))
        }
    }
}
