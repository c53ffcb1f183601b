/*
 * Turns Bandcamp album data into SourcedTrack values tagged with the list they came from. One
 * entry point maps a track from album details and the other maps a song from a Subsonic listing.
 * Each gathers the artist, title, duration and metadata, then passes them to buildTrack, which
 * adds the list placement as a collection tag and a playlist position. On compilation albums the
 * artist and title are first split out of the track title.
 */
package com.velnoro.music.platform

import com.velnoro.djlibrary.domain.core.AlbumInfo
import com.velnoro.djlibrary.domain.core.AlbumSource
import com.velnoro.djlibrary.domain.core.Artist
import com.velnoro.djlibrary.domain.core.ImageItem
import com.velnoro.djlibrary.domain.core.Metadata
import com.velnoro.djlibrary.domain.core.PlatformListKinds
import com.velnoro.djlibrary.domain.core.PlaylistPosition
import com.velnoro.djlibrary.domain.core.PositionEntry
import com.velnoro.djlibrary.domain.core.SourcedTrack
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TagSource
import com.velnoro.djlibrary.domain.core.TagType
import com.velnoro.djlibrary.domain.core.TrackInfo
import com.velnoro.djlibrary.domain.core.TrackSource
import com.velnoro.p3.platform.subsonic.SubsonicSong
import kotlin.math.roundToInt

internal class BandcampTrackMapper {

  fun fromTrack(
    artworkUrl: String?,
    albumUrl: String?,
    response: AlbumDetailsResponse,
    track: Track,
    placement: BandcampListPlacement,
  ): SourcedTrack {
    val (artistName, title) = splitArtistAndTitle(response.tralbumArtist, track.title)
    val trackId = track.trackId.toString()
    val albumId = response.id.toString()
    // Duration is rounded to an Int, so 183.6 becomes 184; a missing duration stays null.
    val trackInfo = buildTrackInfo(title, artistName, track.duration?.roundToInt())
    val metadata = buildList {
      // Only the mp3128 stream URL is kept, and each entry is added only when its value is
      // present, so the list can be empty.
      track.streamingUrl?.mp3128?.let { add(Metadata("streaming_url", it)) }
      albumUrl?.let { add(Metadata("url", it)) }
      track.trackNum?.let { add(Metadata("track_number", it.toString())) }
    }
    return buildTrack(
      trackId = trackId,
      albumId = albumId,
      albumTitle = response.title,
      artworkUrl = artworkUrl,
      albumUrl = albumUrl,
      trackInfo = trackInfo,
      metadata = metadata,
      placement = placement,
    )
  }

  fun fromSubsonicSong(
    song: SubsonicSong,
    response: AlbumDetailsResponse?,
    albumIdFallback: Long,
    albumTitleFallback: String?,
    artworkUrl: String?,
    albumUrl: String?,
    placement: BandcampListPlacement,
  ): SourcedTrack? {
    // A song id that doesn't parse, or whose kind isn't "t", yields null so that callers can skip
    // it.
    val parsed = ReleaseKeys.parseKey(song.id) ?: return null
    if (parsed.first != "t") return null
    val trackId = parsed.second
    // The album-details artist wins over the song's own artist, which falls back to an empty
    // string.
    val albumArtist = response?.tralbumArtist ?: song.artist.orEmpty()
    val (artistName, title) = splitArtistAndTitle(albumArtist, song.title.orEmpty())
    val albumId = (response?.id ?: albumIdFallback).toString()
    // If all three titles are null, buildTrack leaves albumInfo null.
    val albumTitle = response?.title ?: albumTitleFallback ?: song.album
    val trackInfo = buildTrackInfo(title, artistName, song.duration)
    val metadata = buildList {
      albumUrl?.let { add(Metadata("url", it)) }
      song.track?.let { add(Metadata("track_number", it.toString())) }
      // Unlike fromTrack, this path always adds the full-access flag and never adds a streaming
      // URL.
      add(Metadata("bandcamp_full_access_only", "true"))
    }
    return buildTrack(
      trackId = trackId.toString(),
      albumId = albumId,
      albumTitle = albumTitle,
      artworkUrl = artworkUrl,
      albumUrl = albumUrl,
      trackInfo = trackInfo,
      metadata = metadata,
      placement = placement,
    )
  }

  // On compilation albums the track title carries "Artist - Title".
  private fun splitArtistAndTitle(artist: String, title: String): Pair<String, String> =
    if (artist in VARIOUS_ARTIST_NAMES) {
      // Splits on every hyphen, so "Foo - Bar" gives "Foo" and "Bar", while "Jay-Z - Song" gives
      // three parts and leaves the artist and title unchanged.
      val parts = title.split("-")
      if (parts.size == 2) parts[0].trim() to parts[1].trim() else artist to title
    } else {
      artist to title
    }

  private fun buildTrackInfo(title: String, artistName: String, duration: Int?) = TrackInfo(
    title = title,
    artists = listOf(Artist(artistName)),
    null,
    null,
    emptyList(),
    null,
    null,
    duration = duration,
    starRating = null,
    comments = null,
  )

  /**
   * Placement metadata is appended after the track's own entries. Each track gets exactly one tag
   * and one playlist position, both keyed by the list id. Only the ids "Collection" and "Wishlist"
   * map to a specific list kind.
   */
  private fun buildTrack(
    trackId: String,
    albumId: String,
    albumTitle: String?,
    artworkUrl: String?,
    albumUrl: String?,
    trackInfo: TrackInfo,
    metadata: List<Metadata>,
    placement: BandcampListPlacement,
  ): SourcedTrack = SourcedTrack(
    rootSource = TrackSource(
      source = placement.source,
      idAtSource = trackId,
      albumIdAtSource = albumId,
      metadata = metadata + placement.extraMetadata,
    ),
    trackInfo = trackInfo,
    tagsAtSource = listOf(
      Tag(
        source = TagSource.Active(placement.source, placement.listId),
        name = placement.listId,
        type = TagType.Collection,
        comments = null,
        platformListKind = when (placement.listId) {
          "Collection" -> PlatformListKinds.bandcampCollection
          "Wishlist" -> PlatformListKinds.bandcampWishlist
          else -> PlatformListKinds.internalUnclassified
        },
      ),
    ),
    playlistPositions = listOf(
      PlaylistPosition(
        playlistTagSource = placement.source,
        playlistTagId = placement.listId,
        positions = listOf(
          PositionEntry(
            trackIdAtSource = trackId,
            position = placement.position,
            addedAt = placement.addedAt,
          ),
        ),
      ),
    ),
    metaSources = emptyList(),
    albumInfo = albumTitle?.let {
      // The album source below is built even when albumInfo is null, and it carries the album URL
      // only when one is given.
      AlbumInfo(
        name = it,
        albumCover = artworkUrl?.let(ImageItem::UrlItem),
      )
    },
    albumSource = AlbumSource(
      source = placement.source,
      idAtSource = albumId,
      metadata = listOfNotNull(albumUrl?.let { Metadata("url", it) }),
    ),
  )

  private companion object {
    // Names are matched exactly, so "various artists" in lower case does not match.
    val VARIOUS_ARTIST_NAMES = listOf("Compilation", "VA", "V.A.", "Various Artists")
  }
}
