package com.velnoro.platform.bandcampdownloads

import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.djlibrary.domain.core.Source

/**
 * Best-effort mapping to a "t" (collection track) download request:
 * null if the track has a [Source.File] source, has no Bandcamp source tagged as part of the
 * "Collection", or has no positive numeric track id. The album id comes from the track source,
 * else from a matching Bandcamp source of one of the track's albums, and may be null.
 */
fun EntangledTrack.toDownloadRequest(): DownloadRequestReleaseDto? {
    // A single File source disqualifies the track, even alongside a tagged Bandcamp source.
    if (sources2.any { it.source is Source.File }) return null

    val bandcampSource = sources2.firstOrNull { ts ->
        ts.source is Source.Bandcamp
            && tags.any { it.source.source == ts.source && it.source.id == "Collection" }
    } ?: return null

    val trackId = bandcampSource.idAtSource.toLongOrNull() ?: return null
    if (trackId <= 0) return null

    // Only the first album source with a matching source is tried; a non-numeric id there gives
    // null without trying later ones.
    val albumId = bandcampSource.albumIdAtSource?.toLongOrNull()
        ?: albums
            .flatMap { it.sources }
            .firstOrNull { it.source == bandcampSource.source }
            ?.idAtSource
            ?.toLongOrNull()
    // Non-positive ids are treated as absent.
    val resolvedAlbumId = albumId?.takeIf { it > 0 }

    // Joined with ", "; no artists gives an empty string.
    val artists = trackInfo.artists.joinToString { it.name }

    return DownloadRequestReleaseDto(
        type = "t",
        id = trackId,
        albumId = resolvedAlbumId,
        title = trackInfo.title,
        artist = artists,
    )
}

/**
 * The name of the album that shares the track's Bandcamp source, else of the first album;
 * null if there is none or the name is blank.
 */
fun EntangledTrack.findAlbumName(): String? {
    val bandcampSource = sources2.firstOrNull { it.source is Source.Bandcamp } ?: return null
    return (
        albums.firstOrNull { a -> a.sources.any { it.source == bandcampSource.source } }
            ?: albums.firstOrNull()
        )?.info?.name?.takeIf { it.isNotBlank() }
}
