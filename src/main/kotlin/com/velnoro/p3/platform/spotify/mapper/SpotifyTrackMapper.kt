/*
 * Converts Spotify API models into domain objects. Catalog tracks become SourcedTrack values,
 * local tracks become SourcedTrack values with no album id, and playlists become playlist Tags.
 * Release date and label are filled only when full album metadata is available, either passed in
 * or embedded in the track. The enricher also calls parseReleaseDate, so both paths read dates the
 * same way. Cover art is the largest image by area.
 */
package com.velnoro.p3.platform.spotify.mapper

import com.velnoro.djlibrary.domain.core.AlbumInfo
import com.velnoro.djlibrary.domain.core.AlbumSource
import com.velnoro.djlibrary.domain.core.Artist
import com.velnoro.djlibrary.domain.core.ImageItem
import com.velnoro.djlibrary.domain.core.PlatformListKinds
import com.velnoro.djlibrary.domain.core.PlaylistPosition
import com.velnoro.djlibrary.domain.core.SourcedTrack
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TagSource
import com.velnoro.djlibrary.domain.core.TagType
import com.velnoro.djlibrary.domain.core.TrackInfo
import com.velnoro.djlibrary.domain.core.TrackSource
import com.velnoro.p3.platform.spotify.models.SpotifyApiAlbum
import com.velnoro.p3.platform.spotify.models.SpotifyApiTrack
import com.velnoro.p3.platform.spotify.models.SpotifyImage
import com.velnoro.p3.platform.spotify.models.SpotifyLocalTrack
import com.velnoro.p3.platform.spotify.models.SpotifyPlaylist
import kotlinx.datetime.LocalDate

class SpotifyTrackMapper {
    fun mapAlbumTrack(
        source: Source.Spotify,
        track: SpotifyApiTrack,
        album: SpotifyApiAlbum?,
        tags: List<Tag>,
        positions: List<PlaylistPosition>
    ): SourcedTrack {
        // Prefer the explicitly given album; otherwise use the track's embedded album
        // when it carries the full album metadata.
        val full = album ?: track.album as? SpotifyApiAlbum
        val albumName = full?.name ?: track.album.name

        // The embedded album's images are used when full is null, has no images, or its largest
        // image has a blank URL.
        val largestImageUrl = pickLargestImageUrl(full?.images) ?: pickLargestImageUrl(track.album.images)
        val cover = largestImageUrl?.let { ImageItem.UrlItem(it) }

        // Duration uses integer division, so milliseconds are truncated to whole seconds, e.g.
        // 215999 ms gives 215. The root source and the album source carry the same album id.
        return SourcedTrack(
            rootSource = TrackSource(
                source = source,
                idAtSource = track.id,
                albumIdAtSource = full?.id ?: track.album.id
            ),
            trackInfo = TrackInfo(
                title = track.name,
                artists = track.artists.mapNotNull { it.name?.takeIf(String::isNotBlank)?.let(::Artist) },
                bpm = null,
                key = null,
                genres = emptyList(),
                releaseDate = full?.let(::releaseDateOf),
                recordLabel = full?.label?.takeIf { it.isNotBlank() },
                duration = track.duration_ms / 1000,
                starRating = null,
                comments = null
            ),
            tagsAtSource = tags,
            playlistPositions = positions,
            metaSources = emptyList(),
            albumInfo = albumName?.let { name ->
                AlbumInfo(name = name, albumCover = cover)
            },
            albumSource = AlbumSource(
                source = source,
                idAtSource = full?.id ?: track.album.id
            )
        )
    }

    /**
     * Local files are identified by their URI. Release date and label are always null because no
     * album metadata exists for them.
     */
    fun mapLocalTrack(
        source: Source.Spotify,
        track: SpotifyLocalTrack,
        tags: List<Tag>,
        positions: List<PlaylistPosition>
    ): SourcedTrack {
        val albumName = track.album.name
        return SourcedTrack(
            rootSource = TrackSource(
                source = source,
                idAtSource = track.uri
            ),
            trackInfo = TrackInfo(
                title = track.name,
                artists = track.artists.mapNotNull { it.name?.takeIf(String::isNotBlank)?.let(::Artist) },
                bpm = null,
                key = null,
                genres = emptyList(),
                releaseDate = null,
                recordLabel = null,
                duration = track.duration_ms / 1000,
                starRating = null,
                comments = "Local Spotify Track"
            ),
            tagsAtSource = tags,
            playlistPositions = positions,
            metaSources = emptyList(),
            albumInfo = albumName?.let { AlbumInfo(name = it, albumCover = null) },
            albumSource = albumName?.takeIf { it.isNotBlank() }?.let {
                // The album name stands in as the album id. It is only set when the name is
                // non-blank, while albumInfo is still built for a blank name.
                AlbumSource(
                    source = source,
                    idAtSource = it
                )
            }
        )
    }

    /**
     * The tag is keyed by the playlist id, so renaming a playlist keeps the same tag source.
     */
    fun mapPlaylistTag(source: Source.Spotify, playlist: SpotifyPlaylist): Tag = Tag(
        source = TagSource.Active(source, playlist.id),
        name = playlist.name,
        type = TagType.Playlist,
        null,
        platformListKind = PlatformListKinds.spotifyPlaylist
    )

    /**
     * Examples: "day" with "2021-03-15" gives 2021-03-15, "month" with "2021-03" gives 2021-03-01,
     * and "year" with "2021" gives 2021-01-01. Any other precision, a blank date, or a malformed
     * value returns null.
     */
    fun parseReleaseDate(album: SpotifyApiAlbum): LocalDate? {
        val raw = album.release_date.takeIf { it.isNotBlank() } ?: return null
        return runCatching {
            when (album.release_date_precision) {
                "day" -> LocalDate.parse(raw)
                "month" -> {
                    // Destructuring needs at least two parts. A month value such as "2021" throws
                    // here, and runCatching turns that into null.
                    val (y, m) = raw.split("-")
                    LocalDate(y.toInt(), m.toInt(), 1)
                }

                "year" -> LocalDate(raw.toInt(), 1, 1)
                else -> null
            }
        }.getOrNull()
    }

    /**
     * Kept as a private function so it can be passed as a reference in mapAlbumTrack.
     */
    private fun releaseDateOf(album: SpotifyApiAlbum): LocalDate? = parseReleaseDate(album)

    /**
     * Sorts by area descending, then width, then height. For example, 640x640 wins over 300x300.
     * If the top image's URL is blank, null is returned rather than the next image.
     */
    private fun pickLargestImageUrl(images: List<SpotifyImage>?): String? {
        if (images.isNullOrEmpty()) return null
        return images
            .sortedWith(
                compareByDescending<SpotifyImage> { it.width * it.height }
                    .thenByDescending { it.width }
                    .thenByDescending { it.height }
            )
            .firstOrNull()
            ?.url
            ?.takeIf { it.isNotBlank() }
    }
}
