/*
 * Converts parsed Spotify CSV lists and tracks into the library's Tag and SourcedTrack types, and
 * builds the import summary line. toSourcedTrack attaches whatever tags it is given.
 * summaryMessage starts with a fixed sentence and adds further sentences only when their counters
 * are above zero.
 */
package com.velnoro.importer.platform.spotifycsv

import com.velnoro.djlibrary.domain.core.AlbumInfo
import com.velnoro.djlibrary.domain.core.AlbumSource
import com.velnoro.djlibrary.domain.core.Artist
import com.velnoro.djlibrary.domain.core.Metadata
import com.velnoro.djlibrary.domain.core.PlatformListKinds
import com.velnoro.djlibrary.domain.core.SourcedTrack
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TagSource
import com.velnoro.djlibrary.domain.core.TagType
import com.velnoro.djlibrary.domain.core.TrackInfo
import com.velnoro.djlibrary.domain.core.TrackSource

/**
 * Maps a parsed list to the [Tag] form it should be persisted as. The tag is
 * named after the list's display name and is always a playlist tag; the list
 * kind decides the platform list kind.
 */
fun toTag(list: SpotifyCsvList, source: Source.SpotifyCsv): Tag {
    // The tag id reuses the list's idAtSource, so each list gets one tag id under this source.
    val tagSource = TagSource.Active(source = source, id = list.idAtSource)
    return Tag(
        tagSource,
        list.displayName,
        TagType.Playlist,
        null,
        platformListKind = when (list.kind) {
            SpotifyCsvListKind.FavoriteSongs -> PlatformListKinds.spotifyCsvFavoriteSongs
            SpotifyCsvListKind.Playlist -> PlatformListKinds.spotifyCsvPlaylist
        },
    )
}

/**
 * Maps a parsed track to the canonical form with the given tags. The album
 * comes from the CSV's `Album` column when it is not blank.
 */
fun toSourcedTrack(
    track: SpotifyCsvTrack,
    source: Source.SpotifyCsv,
    tags: List<Tag>,
): SourcedTrack {
    // A blank album becomes null, which leaves albumIdAtSource, albumSource and albumInfo all
    // null. Otherwise the album name itself is the album id, so tracks with the same album name
    // share one album.
    val albumName = track.album.takeIf { it.isNotBlank() }
    // The ISRC is stored as a single "isrc" metadata entry only when it is non-null. A blank
    // artist gives an empty artist list rather than an artist with an empty name.
    return SourcedTrack(
        rootSource = TrackSource(
            source = source,
            idAtSource = track.idAtSource,
            albumIdAtSource = albumName,
            metadata = track.isrc?.let { listOf(Metadata("isrc", it)) }.orEmpty(),
        ),
        trackInfo = TrackInfo(
            track.title,
            track.artist.takeIf { it.isNotBlank() }?.let { listOf(Artist(it)) }.orEmpty(),
            null,
            null,
            emptyList(),
            null,
            null,
            null,
            null,
            null,
        ),
        tagsAtSource = tags,
        albumSource = albumName?.let {
            AlbumSource(
                source = source,
                idAtSource = it,
            )
        },
        albumInfo = albumName?.let {
            AlbumInfo(
                name = it,
                albumCover = null,
            )
        },
    )
}

fun summaryMessage(
    counters: SpotifyCsvImportCounters,
    replaced: LibraryReplacement = LibraryReplacement(),
): String {
    // For example, trackRows 10, albumRowsSkipped 2, malformedRowsRejected 1 and
    // invalidTrackIdRowsRejected 3 give "Imported 10 track rows. Skipped 2 saved albums and 0
    // followed artists. Rejected 4 unreadable rows."
    val baseParts = mutableListOf("Imported ${counters.trackRows} track rows.")
    if (counters.albumRowsSkipped > 0 || counters.artistRowsSkipped > 0) {
        baseParts += "Skipped ${counters.albumRowsSkipped} saved albums and ${counters.artistRowsSkipped} followed artists."
    }
    if (counters.malformedRowsRejected > 0 || counters.invalidTrackIdRowsRejected > 0) {
        baseParts += "Rejected ${counters.malformedRowsRejected + counters.invalidTrackIdRowsRejected} unreadable rows."
    }
    if (counters.duplicateMembershipsCollapsed > 0) {
        baseParts += "Collapsed ${counters.duplicateMembershipsCollapsed} duplicate rows."
    }
    // With the default LibraryReplacement every count is zero, so no removal sentence appears;
    // detachedTracks is never shown.
    if (replaced.deletedTracks > 0 || replaced.deletedLists > 0) {
        baseParts += "Removed ${replaced.deletedTracks} track(s) and ${replaced.deletedLists} list(s) that are no longer in the file."
    }
    return baseParts.joinToString(" ")
}
