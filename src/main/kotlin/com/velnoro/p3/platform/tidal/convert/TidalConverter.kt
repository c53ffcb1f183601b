/*
 * Maps Tidal models into the library's domain types. toTrack builds a SourcedTrack from a
 * TidalTrack, using tags and playlist positions the caller has already resolved. toTag turns a
 * TidalPlaylist into a playlist Tag. Both methods stamp the given Source.Tidal onto each source
 * reference they create, and the class keeps no state.
 */
package com.velnoro.p3.platform.tidal.convert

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
import com.velnoro.p3.platform.tidal.models.TidalPlaylist
import com.velnoro.p3.platform.tidal.models.TidalTrack

class TidalConverter {
    fun toTrack(
        source: Source.Tidal,
        track: TidalTrack,
        tags: List<Tag>,
        playlistPositions: List<PlaylistPosition>
    ): SourcedTrack {
        // A missing or blank cover gives null artwork, so "  " never becomes a UrlItem with an
        // empty URL.
        val artwork: ImageItem.UrlItem? = track.album
            ?.cover
            ?.takeIf { it.isNotBlank() }
            ?.let { ImageItem.UrlItem(url = it) }

        // Blank artist names are dropped, so names ["A", ""] yield one Artist; the list may end up
        // empty.
        val artists = track.artists.mapNotNull { artist ->
            artist.name.takeIf { it.isNotBlank() }?.let(::Artist)
        }

        // albumSource needs only an album id and albumInfo only a title, so an album with an id
        // but no title gets a source but no info, and its artwork is lost. Genres, release date,
        // label, rating and comments are left empty.
        return SourcedTrack(
            rootSource = TrackSource(
                source = source,
                idAtSource = track.id,
                albumIdAtSource = track.album?.id
            ),
            trackInfo = TrackInfo(
                title = track.title,
                artists = artists,
                bpm = track.bpm,
                key = track.key,
                genres = emptyList(),
                releaseDate = null,
                recordLabel = null,
                duration = track.duration,
                starRating = null,
                comments = null
            ),
            tagsAtSource = tags,
            playlistPositions = playlistPositions,
            importVisibilityUpdates = emptyList(),
            albumSource = track.album?.id?.let { albumId ->
                AlbumSource(
                    source = source,
                    idAtSource = albumId
                )
            },
            albumInfo = track.album?.title?.let { albumTitle ->
                AlbumInfo(
                    name = albumTitle,
                    albumCover = artwork
                )
            }
        )
    }

    /**
     * The tag is keyed by the playlist id and named after its title.
     */
    fun toTag(
        source: Source.Tidal,
        playlist: TidalPlaylist
    ): Tag = Tag(
        source = TagSource.Active(
            source = source,
            id = playlist.id
        ),
        name = playlist.title,
        type = TagType.Playlist,
        comments = null,
        platformListKind = PlatformListKinds.tidalPlaylist
    )
}
