/*
 * Imports one Bandcamp release into a list as SourcedTracks, combining the release's website
 * details with a Subsonic copy of the album when the listing looks out of date. importReleases
 * fetches the details through the client and asks isListingOutdated whether to load the Subsonic
 * album. It then takes one of three paths. If the fetch failed and the error is retryable, it
 * builds tracks from the album's songs. If no website track is missing from the album, it emits
 * website tracks plus the songs the website lacks. Otherwise buildTracksForSync refetches each
 * track. Every emitted track draws its position from the caller's nextPosition, so positions
 * follow emission order.
 */
package com.velnoro.music.platform

import com.velnoro.djlibrary.domain.core.Metadata
import com.velnoro.music.platform.ReleaseKeys.artworkUrl
import com.velnoro.music.platform.ReleaseKeys.parseKey
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourcedTrack
import com.velnoro.p3.logging.Logger
import com.velnoro.network.isRetryable
import com.velnoro.p3.platform.subsonic.SubsonicAlbum
import com.velnoro.p3.platform.subsonic.SubsonicSong
import java.util.concurrent.CancellationException
import kotlin.time.Instant

internal class BandcampReleaseImporter(
    private val client: BandcampSource,
    private val albumSource: BandcampFullAccessManager,
    private val trackMapper: BandcampTrackMapper,
    private val logger: Logger,
) {
    /**
     * Holds the list-wide values shared by every track of one import; toRequest adds only the
     * position, so all tracks get the same listId, source, addedAt and marker metadata.
     */
    private class ImportContext(
        private val listId: String,
        private val source: Source.Bandcamp,
        private val addedAt: Instant?,
        private val markers: List<Metadata>,
    ) {
        fun toRequest(position: Int) =
            BandcampListPlacement(
                listId = listId,
                source = source,
                position = position,
                addedAt = addedAt,
                extraMetadata = markers,
            )
    }

    /**
     * nextPosition is invoked once per mapped track, including tracks later dropped by distinctBy,
     * so the positions that are kept can skip numbers.
     */
    suspend fun importReleases(
        request: BandcampRelease,
        listId: String,
        source: Source.Bandcamp,
        nextPosition: () -> Int,
    ): Result<List<SourcedTrack>> {
        val context = ImportContext(
            listId = listId,
            source = source,
            addedAt = request.addedAt,
            markers = ListingMetadata.toMetadata(request),
        )

        val detailsResult = fetchAlbumDetails(request.type, request.id, request.bandId)
        val details = detailsResult.getOrNull()
        // The Subsonic album is loaded only when the listing is flagged as outdated; otherwise
        // subsonicAlbum stays null and the website details alone drive the result.
        val subsonicAlbum =
            if (isListingOutdated(request, details, detailsResult.isFailure)) {
                albumSource.getAlbum(request.key)
            } else {
                null
            }
        if (details == null) {
            val error = detailsResult.exceptionOrNull() ?: IllegalStateException("No details for ${request.key}")
            // A retryable failure falls back to the songs of the Subsonic album.
            if (subsonicAlbum != null && subsonicAlbum.song.isNotEmpty() && error.isRetryable()) {
                // Every song of the album passes the filter here, and because response is null the
                // artwork falls back from request.artUrl to the album's coverArt.
                return Result.success(
                    buildTracksFromSongs(
                        subsonicAlbum,
                        response = null,
                        request = request,
                        context = context,
                        nextPosition = nextPosition,
                        idFilter = subsonicAlbum.song.map { it.id }.toSet(),
                    )
                )
            }
            return Result.failure(error)
        }

        // Website tracks without a trackId stay out of this set but are still mapped on the
        // non-sync path below.
        val currentTrackIds = details.tracks.orEmpty().mapNotNull { it.trackId }.toSet()
        // Only the numeric second part of each parsed song key is compared with website track ids;
        // song ids that don't parse are dropped.
        val knownSongIds = subsonicAlbum
            ?.song
            ?.mapNotNull { song -> parseKey(song.id)?.second }
            ?.toSet()

        // Website tracks come first and Subsonic songs absent from the website follow; distinctBy
        // keeps the first copy, so a website track wins over a song with the same root id.
        if (knownSongIds == null || !hasNewTracks(request, details, currentTrackIds, knownSongIds)) {
            val websiteTracks = details.tracks.orEmpty().map {
                trackMapper.fromTrack(
                    artworkUrl = request.artUrl ?: albumArtist(details),
                    albumUrl = request.itemUrl ?: albumUrl(details),
                    response = details,
                    track = it,
                    placement = context.toRequest(nextPosition()),
                )
            }

            val subsonicTracks = subsonicAlbum?.let {
                buildTracksFromSongs(
                    album = it,
                    response = details,
                    request = request,
                    context = context,
                    nextPosition = nextPosition,
                    idFilter = selectNewSongIds(it, currentTrackIds),
                )
            }.orEmpty()

            return Result.success((websiteTracks + subsonicTracks).distinctBy { it.rootSource.idAtSource })
        }

        // With known {1, 2, 4} and current {1, 2, 3}, new is {4} and existing is {1, 2, 3}.
        val newTrackIds = knownSongIds - currentTrackIds
        // existingTrackIds is every current website id, not just the overlap with Subsonic, so
        // each website track is refetched in buildTracksForSync.
        val existingTrackIds = currentTrackIds
        val tracks = buildTracksForSync(
            request = request,
            details = details,
            subsonicAlbum = subsonicAlbum,
            newTrackIds = newTrackIds,
            existingTrackIds = existingTrackIds,
            context = context,
            nextPosition = nextPosition,
        )
        return Result.success(tracks.distinctBy { it.rootSource.idAtSource })
    }

    private suspend fun fetchAlbumDetails(
        sourceKey: String,
        albumId: Long,
        bandId: Long,
    ): Result<AlbumDetailsResponse> =
        try {
            Result.success(
                client.fetchAlbumDetails(
                    bandId = bandId,
                    trackId = albumId,
                    itemType = sourceKey,
                )
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so coroutine cancellation propagates instead of turning
            // into a failed Result; every other exception is logged as a warning and returned as a
            // failure.
            throw e
        } catch (e: Exception) {
            logger.warn(LOG_TAG) {
                e.describeSkippedRelease(sourceKey = sourceKey, albumId = albumId)
            }
            Result.failure(e)
        }

    /**
     * The album key comes from song.albumId when it parses, else from song.id; if neither parses
     * the song yields null. Only the key's second part is used, as the album id fallback.
     */
    internal fun mapSongToRelease(
        song: SubsonicSong,
        request: BandcampListPlacement,
    ): SourcedTrack? {
        val albumKey = song.albumId?.let(::parseKey) ?: parseKey(song.id) ?: return null
        return trackMapper.fromSubsonicSong(
            song = song,
            response = null,
            albumIdFallback = albumKey.second,
            albumTitleFallback = song.album,
            artworkUrl = song.coverArt?.let(::artworkUrl),
            albumUrl = null,
            placement = request,
        )
    }

    /**
     * Always false when the request has no Subsonic track count. Example: known 5, current 3 is
     * outdated; known 3, current 5 is outdated only for type "a" without a public track count;
     * known 3, current 3 with a successful fetch is not.
     */
    private fun isListingOutdated(
        request: BandcampRelease,
        details: AlbumDetailsResponse?,
        fetchFailed: Boolean,
    ): Boolean {
        if (!request.hasSubsonicTrackCount()) return false
        val currentTrackCount = details?.tracks.orEmpty().size
        // A missing Subsonic count is treated as 0.
        val knownTrackCount = request.subsonicTrackCount ?: 0
        val suspicious =
            fetchFailed ||
                currentTrackCount == 0 ||
                (!request.hasPublicTrackCount() &&
                    request.type == "a" &&
                    knownTrackCount < currentTrackCount) ||
                knownTrackCount > currentTrackCount

        return suspicious
    }

    /**
     * Only album requests ("a") without a public track count and not on preorder can report new
     * tracks. Then the result is true when some website track id is missing from the Subsonic ids,
     * e.g. known {1, 2} with current {1, 2, 3} gives true.
     */
    private fun hasNewTracks(
        request: BandcampRelease,
        details: AlbumDetailsResponse,
        currentTrackIds: Set<Long>,
        knownSongIds: Set<Long>,
    ): Boolean {
        if (request.type != "a" || request.hasPublicTrackCount() || details.isPreorder == true) {
            return false
        }
        return !knownSongIds.containsAll(currentTrackIds)
    }

    // Tracks listed on the website are fetched one by one; ids only known to the
    // Subsonic album are taken from its songs.
    private suspend fun buildTracksForSync(
        request: BandcampRelease,
        details: AlbumDetailsResponse,
        subsonicAlbum: SubsonicAlbum?,
        newTrackIds: Set<Long>,
        existingTrackIds: Set<Long>,
        context: ImportContext,
        nextPosition: () -> Int,
    ): List<SourcedTrack> = buildList {
        // Each refetch uses sourceKey "t" and bandId 1L. A failed refetch is already logged by
        // fetchAlbumDetails, and the track is then mapped from the album details, so it is still
        // emitted as long as the album lists it.
        existingTrackIds.forEach { trackId ->
            val trackResult = fetchAlbumDetails(
                sourceKey = "t",
                albumId = trackId,
                bandId = 1L,
            )
            val trackDetails = trackResult.getOrNull()
            if (trackDetails != null) {
                // One refetch can return several tracks, and each of them draws its own position.
                trackDetails.tracks.orEmpty().forEach { track ->
                    add(
                        trackMapper.fromTrack(
                            artworkUrl = albumArtist(trackDetails),
                            albumUrl = albumUrl(trackDetails),
                            response = trackDetails,
                            track = track,
                            placement = context.toRequest(nextPosition()),
                        )
                    )
                }
            } else {
                details.tracks.orEmpty()
                    .filter { track -> track.trackId == trackId }
                    .forEach { track ->
                        add(
                            trackMapper.fromTrack(
                                artworkUrl = albumArtist(details),
                                albumUrl = albumUrl(details),
                                response = details,
                                track = track,
                                placement = context.toRequest(nextPosition()),
                            )
                        )
                    }
            }
        }

        // Subsonic-only ids are turned back into "t" keys with buildKey so they match song ids;
        // these songs are added after all website tracks.
        val songTracks = subsonicAlbum?.let {
            buildTracksFromSongs(
                album = it,
                response = details,
                request = request,
                context = context,
                nextPosition = nextPosition,
                idFilter = newTrackIds.mapTo(linkedSetOf()) { trackId -> ReleaseKeys.buildKey("t", trackId) },
            )
        }.orEmpty()

        addAll(songTracks)
    }

    private fun buildTracksFromSongs(
        album: SubsonicAlbum,
        response: AlbumDetailsResponse?,
        request: BandcampRelease,
        context: ImportContext,
        nextPosition: () -> Int,
        idFilter: Set<String>,
    ): List<SourcedTrack> {
        // sortedWith is stable, so songs with equal or missing track numbers keep their order in
        // album.song. Artwork prefers request.artUrl, then the response's artId, then the album's
        // coverArt.
        val tracks = buildList(album.song.size) {
            album.song.indices
                .filter { index -> album.song[index].id in idFilter }
                .sortedWith(TrackNumberComparator { index -> album.song[index] })
                .forEach { index ->
                    val artist = request.artUrl
                        ?: response?.let(::albumArtist)
                        ?: album.coverArt?.let(::artworkUrl)
                    // With no itemUrl and a null response the album URL is null.
                    val trackAlbum = request.itemUrl ?: response?.let(::albumUrl)
                    // nextPosition is called before fromSubsonicSong, so a song it maps to null
                    // still uses up a position.
                    trackMapper.fromSubsonicSong(
                        song = album.song[index],
                        response = response,
                        albumIdFallback = request.id,
                        albumTitleFallback = album.name,
                        artworkUrl = artist,
                        albumUrl = trackAlbum,
                        placement = context.toRequest(nextPosition()),
                    )?.let(::add)
                }
        }
        return tracks
    }

    // Ids of the album's track songs whose track id is not in existingTrackIds.
    private fun selectNewSongIds(album: SubsonicAlbum, existingTrackIds: Set<Long>): Set<String> =
        album.song
            .map { it.id }
            .mapNotNullTo(linkedSetOf()) { id ->
                val key = parseKey(id) ?: return@mapNotNullTo null
                // Ids that don't parse, or whose kind is not "t", are dropped, so album-level
                // songs never pass this filter.
                if (key.first != "t") return@mapNotNullTo null
                if (key.second !in existingTrackIds) id else null
            }

    /**
     * Builds an artwork URL, not an artist, by prefixing the response's artId with "ca:"; null
     * when artId is null.
     */
    private fun albumArtist(response: AlbumDetailsResponse): String? =
        response.artId?.let { artworkUrl("ca:$it") }

    /**
     * Null when the response has no bandcampUrl; otherwise the URL is passed through
     * stripLeadingText.
     */
    private fun albumUrl(response: AlbumDetailsResponse): String? =
        response.bandcampUrl?.let(::stripLeadingText)

    /**
     * The key and id are joined without a separator, e.g. "a" and 42 give "a42".
     */
    private fun Throwable.describeSkippedRelease(
        sourceKey: String,
        albumId: Long,
    ): String = "Skipping Bandcamp release $sourceKey$albumId for this sync: ${this::class.simpleName}: ${message}"

    private class TrackNumberComparator(
        private val songAt: (Int) -> SubsonicSong,
    ) : Comparator<Int> {
        /**
         * Missing track numbers count as Int.MAX_VALUE so they sort last; tracks 2, null, 1 order
         * as 1, 2, null.
         */
        override fun compare(a: Int, b: Int): Int {
            val trackA = songAt(a).track ?: Int.MAX_VALUE
            val trackB = songAt(b).track ?: Int.MAX_VALUE
            return trackA.compareTo(trackB)
        }
    }

    private companion object {
        private const val LOG_TAG = "BandcampReleaseImporter"
    }
}
