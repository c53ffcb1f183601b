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
import com.velnoro.djlibrary.domain.core.tryOpenWithUrlMetadata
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
        // Album artwork wins over the song's own artwork. The song's is used only when there is no
        // album or the album has no artwork URL.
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
        // Null or blank values are left out, so the list holds zero to three entries, in the order
        // url, isrc, libraryId.
        val trackMetadata =
            buildList {
                song.url?.takeIf { it.isNotBlank() }?.let { add(Metadata("url", it)) }
                song.isrc?.takeIf { it.isNotBlank() }?.let { add(Metadata("isrc", it)) }
                song.libraryId?.takeIf { it.isNotBlank() }?.let { add(Metadata("libraryId", it)) }
            }
        val trackSource =
            TrackSource(
                source = music,
                sourceTrackId = song.catalogId,
                albumSourceId = albumSourceId,
                metadata = trackMetadata,
            )
        // With no album id from either the album or the song, the track has no album source. An
        // album title alone still yields album info.
        val albumSource = albumSourceId?.let { AlbumSource(source = music, sourceAlbumId = it) }
        val albumInfo = albumTitle?.let { AlbumInfo(title = it, image = artwork) }
        // The artist name splits on both "," and "&", so "A, B & C" gives three artists. Empty
        // pieces are dropped, and a null name gives no artists. Duration goes from milliseconds to
        // whole seconds and is truncated: 215999 becomes 215.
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
            trackSource = trackSource,
            trackInfo = trackInfo,
            tags = tags,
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
        // A blank playlist URL counts as absent. If the fallback also yields null, the tag source
        // carries no metadata.
        val url =
            playlist.url
                ?.takeIf { it.isNotBlank() }
                ?: tryOpenWithUrlMetadata(music.type, playlist.id)
        val tagSource =
            TagSource.Active(
                source = music,
                sourceTagId = playlist.id,
                metadata = listOfNotNull(url?.let { Metadata("url", it) }),
            )
        // Favorite Songs gets a fixed label, the Tag type and the library list kind, whatever the
        // playlist's name. Every other playlist keeps its own name and the playlist kind.
        return if (playlist.isFavoriteSongs()) {
            Tag(
                tagSource = tagSource,
                label = "Favorite Songs",
                tagType = TagType.Tag,
                description = playlist.description,
                platformListKind = PlatformListKinds.appleMusicLibrary,
            )
        } else {
            Tag(
                tagSource = tagSource,
                label = playlist.name,
                tagType = TagType.Playlist,
                description = playlist.description,
                platformListKind = PlatformListKinds.appleMusicPlaylist,
            )
        }
    }
}
