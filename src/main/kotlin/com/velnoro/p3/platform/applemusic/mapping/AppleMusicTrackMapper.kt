/*
 * Turns Apple Music songs and playlists into library domain objects. buildTrack merges a song with
 * its optional album, taking artwork, album title and album id from the album first and from the
 * song otherwise, and drops blank strings instead of storing them. buildPlaylistTag wraps a
 * playlist as a Tag whose source carries its URL. The class keeps no state, so its methods can be
 * called in any order.
 */
package com.velnoro.p3.platform.applemusic.mapping

import com.velnoro.djlibrary.domain.core.AlbumInfo
import com.velnoro.djlibrary.domain.core.AlbumSource
import com.velnoro.djlibrary.domain.core.Artist
import com.velnoro.djlibrary.domain.core.Genre
import com.velnoro.djlibrary.domain.core.ImageItem
import com.velnoro.djlibrary.domain.core.Metadata
import com.velnoro.djlibrary.domain.core.PlatformListKinds
import com.velnoro.djlibrary.domain.core.PlaylistPosition
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourcedTrack
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TagSource
import com.velnoro.djlibrary.domain.core.TagType
import com.velnoro.djlibrary.domain.core.TrackInfo
import com.velnoro.djlibrary.domain.core.TrackSource
import com.velnoro.djlibrary.domain.core.resolveAppleMusicUrl
import com.velnoro.p3.platform.applemusic.models.AppleMusicAlbum
import com.velnoro.p3.platform.applemusic.models.AppleMusicPlaylist
import com.velnoro.p3.platform.applemusic.models.AppleMusicSong

class AppleMusicTrackMapper {
    fun buildTrack(
        music: Source.AppleMusic,
        song: AppleMusicSong,
        tags: List<Tag>,
        playlistPositions: List<PlaylistPosition>,
        album: AppleMusicAlbum?,
    ): SourcedTrack {
        // The elvis operator falls back only on null, so a non-null album value is chosen even
        // when it is blank.
        val artworkUrl =
            album?.artworkUrl
                ?: song.artworkUrl
        val artwork = artworkUrl?.takeIf { it.isNotBlank() }?.let { ImageItem.UrlItem(it) }
        val albumTitle =
            album?.name
                ?: song.albumName
        val albumSourceId =
            album?.id
                ?: song.albumId
        // Entries come in the order url, isrc, libraryId, and only for non-blank values, so a song
        // with none of them gets an empty list.
        val trackMetadata =
            buildList {
                song.url?.takeIf { it.isNotBlank() }?.let { add(Metadata("url", it)) }
                song.isrc?.takeIf { it.isNotBlank() }?.let { add(Metadata("isrc", it)) }
                song.libraryId?.takeIf { it.isNotBlank() }?.let { add(Metadata("libraryId", it)) }
            }
        val trackSource =
            TrackSource(
                source = music,
                idAtSource = song.catalogId,
                albumIdAtSource = albumSourceId,
                metadata = trackMetadata,
            )
        // Album source and album info exist only when an id or a title was found; the info's cover
        // may still be null.
        val albumSource = albumSourceId?.let { AlbumSource(source = music, idAtSource = it) }
        val albumInfo = albumTitle?.let { AlbumInfo(name = it, albumCover = artwork) }
        // Artists split on both "," and "&": "A, B & C" gives A, B and C, empty pieces such as the
        // middle one in "A,,B" are dropped, and a null artist name gives no artists. Duration is
        // cut to whole seconds, so 215900 ms gives 215.
        val trackInfo =
            TrackInfo(
                title = song.title,
                artists =
                    song.artistName
                        ?.split(",", "&")
                        ?.map { it.trim() }
                        ?.filter { it.isNotEmpty() }
                        ?.map { Artist(it) }
                        ?: emptyList(),
                null,
                null,
                genres = song.genreNames.map { Genre(it) },
                null,
                recordLabel = album?.recordLabel,
                duration = song.durationMillis?.div(1000)?.toInt(),
                null,
                null,
            )
        return SourcedTrack(
            rootSource = trackSource,
            trackInfo = trackInfo,
            tagsAtSource = tags,
            playlistPositions = playlistPositions,
            emptyList(),
            albumSource = albumSource,
            albumInfo = albumInfo,
        )
    }

    fun buildPlaylistTag(
        music: Source.AppleMusic,
        playlist: AppleMusicPlaylist,
    ): Tag {
        // A blank or missing playlist URL falls back to one resolved from the playlist id.
        val url =
            playlist.url
                ?.takeIf { it.isNotBlank() }
                ?: resolveAppleMusicUrl(playlist.id, null)
        // If no URL can be found, listOfNotNull leaves the metadata empty.
        val tagSource =
            TagSource.Active(
                source = music,
                id = playlist.id,
                metadata = listOfNotNull(url?.let { Metadata("url", it) }),
            )
        // The favorites playlist gets a fixed name, the Tag type and the library kind that
        // isRegularPlaylist checks for. Every other playlist keeps its own name as a Playlist-type
        // tag.
        return if (playlist.isFavoriteSongs()) {
            Tag(
                source = tagSource,
                name = "Favorite Songs",
                type = TagType.Tag,
                comments = playlist.description,
                platformListKind = PlatformListKinds.appleMusicLibrary,
            )
        } else {
            Tag(
                source = tagSource,
                name = playlist.name,
                type = TagType.Playlist,
                comments = playlist.description,
                platformListKind = PlatformListKinds.appleMusicPlaylist,
            )
        }
    }
}
