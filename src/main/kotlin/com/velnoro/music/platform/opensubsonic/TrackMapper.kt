/*
 * Converts tracks from two server APIs into one intermediate OpenSubsonicTrack shape, then into
 * the domain SourcedTrack. fromSubsonic and fromFunkwhale turn blank strings and non-positive
 * numbers into null, give a missing title a fixed placeholder, and record whether a release date
 * came from a bare year. toTrack is the single onward path: it packs the optional fields into
 * keyed metadata and attaches the playlist tag and position. Date strings that cannot be parsed
 * become null instead of failing the mapping.
 */
package com.velnoro.music.platform.opensubsonic

import com.velnoro.djlibrary.domain.core.AlbumInfo
import com.velnoro.djlibrary.domain.core.AlbumSource
import com.velnoro.djlibrary.domain.core.Artist
import com.velnoro.djlibrary.domain.core.Genre
import com.velnoro.djlibrary.domain.core.ImageItem
import com.velnoro.djlibrary.domain.core.Metadata
import com.velnoro.djlibrary.domain.core.PlaylistPosition
import com.velnoro.djlibrary.domain.core.PositionEntry
import com.velnoro.djlibrary.domain.core.ReleaseDateFormatter
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourcedTrack
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TrackInfo
import com.velnoro.djlibrary.domain.core.TrackSource
import com.velnoro.p3.platform.subsonic.SubsonicSong

import kotlin.time.Instant

import kotlinx.datetime.LocalDate

object TrackMapper {

    // ── Adapters from server responses to OpenSubsonicTrack ──────────────────────

    fun fromSubsonic(song: SubsonicSong, starred: String? = song.created): OpenSubsonicTrack =
        OpenSubsonicTrack(
            id = song.id,
            title = song.title?.takeIf { it.isNotBlank() } ?: "Unknown Title",
            artist = song.artist?.takeIf { it.isNotBlank() },
            album = song.album?.takeIf { it.isNotBlank() },
            albumId = song.albumId?.takeIf { it.isNotBlank() },
            durationSeconds = song.duration?.takeIf { it > 0 },
            trackNumber = song.track?.takeIf { it > 0 },
            discNumber = song.discNumber?.takeIf { it > 0 },
            genres = listOfNotNull(song.genre?.trim()?.takeIf { it.isNotEmpty() }),
            releaseDate = song.year?.takeIf { it > 0 }?.let { ReleaseDateFormatter.yearStartLocalDate(it) },
            yearOnly = song.year?.takeIf { it > 0 } != null,
            isrc = song.isrc.firstOrNull(),
            musicBrainzId = song.musicBrainzId?.trim()?.takeIf { it.isNotEmpty() },
            suffix = song.suffix?.takeIf { it.isNotBlank() },
            contentType = song.contentType?.takeIf { it.isNotBlank() },
            addedAt = starred?.let { parseInstant(it) },
            coverArt = song.coverArt?.takeIf { it.isNotBlank() },
        )

    /**
     * A Funkwhale track lacks some fields a Subsonic song carries, so isrc is always null here,
     * and album, duration and file details come from nested objects.
     */
    fun fromFunkwhale(track: FunkwhaleTrack): OpenSubsonicTrack {
        // Only the first upload is read, so with no uploads the duration, suffix and content type
        // all end up null.
        val upload = track.uploads.firstOrNull()
        // Holds the parsed date paired with its year-only flag. If the album or its date is
        // missing or unparsable, releaseDate becomes null and yearOnly falls back to false.
        val albumReleaseDate = track.album?.releaseDate?.let { parseReleaseDate(it) }
        // coverArt is a built "al-<album id>" key, set only when the album has a cover, so album
        // 42 yields "al-42".
        return OpenSubsonicTrack(
            id = track.id.toString(),
            title = track.title?.takeIf { it.isNotBlank() } ?: "Unknown Title",
            artist = track.artistLine,
            album = track.album?.title?.takeIf { it.isNotBlank() },
            albumId = track.album?.let { it.id.toString() },
            durationSeconds = upload?.duration?.takeIf { it > 0 },
            trackNumber = track.position?.takeIf { it > 0 },
            discNumber = track.discNumber?.takeIf { it > 0 },
            genres = track.tags.filter { it.isNotBlank() },
            releaseDate = albumReleaseDate?.first,
            yearOnly = albumReleaseDate?.second ?: false,
            isrc = null,
            musicBrainzId = track.mbid?.takeIf { it.isNotBlank() },
            suffix = upload?.extension?.takeIf { it.isNotBlank() },
            contentType = upload?.mimetype?.takeIf { it.isNotBlank() },
            addedAt = track.creationDate?.let { parseInstant(it) },
            coverArt = track.album?.takeIf { it.cover != null }?.let { "al-${it.id}" },
        )
    }

    // ── Single conversion path from OpenSubsonicTrack to SourcedTrack ────────────

    fun toTrack(
        subsonic: Source.OpenSubsonic,
        track: OpenSubsonicTrack,
        ownership: OpenSubsonicOwnership,
        tag: Tag,
        position: Int,
        coverUrl: String?,
    ): SourcedTrack {
        // The url entry comes from the coverUrl argument, and ownership is the one entry added on
        // every call. Each other entry appears only when its field is non-null.
        val metadata = buildList {
            coverUrl?.let { add(Metadata("url", it)) }
            add(Metadata("ownership", ownership.metadataValue()))
            track.isrc?.let { add(Metadata("isrc", it)) }
            track.musicBrainzId?.let { add(Metadata("musicbrainz_id", it)) }
            track.suffix?.let { add(Metadata("suffix", it)) }
            track.contentType?.let { add(Metadata("content_type", it)) }
            track.trackNumber?.let { add(Metadata("track_number", it.toString())) }
            track.discNumber?.let { add(Metadata("disc_number", it.toString())) }
            // The precision marker needs both a date and the year-only flag, so a track without a
            // date never claims year precision.
            if (track.yearOnly && track.releaseDate != null) add(Metadata("release_date_precision", "year"))
        }

        // The result carries exactly one playlist position, keyed by the given tag's source id.
        // Album source and album info are built only when an album id or album title exists. The
        // album cover URL is built from coverArt through CoverUrlCodec, separately from the
        // coverUrl argument.
        return SourcedTrack(
            rootSource = TrackSource(
                source = subsonic,
                idAtSource = track.id,
                albumIdAtSource = track.albumId,
                metadata = metadata,
            ),
            trackInfo = TrackInfo(
                track.title,
                listOf(Artist(track.artist ?: "Unknown Artist")),
                null,
                null,
                track.genres.map { Genre(it) },
                track.releaseDate,
                null,
                track.durationSeconds,
                null,
                null,
                null,
            ),
            tagsAtSource = listOf(tag),
            playlistPositions = listOf(
                PlaylistPosition(
                    playlistTagSource = subsonic,
                    playlistTagId = tag.source.id,
                    positions = listOf(
                        PositionEntry(
                            trackIdAtSource = track.id,
                            position = position,
                            addedAt = track.addedAt,
                        )
                    ),
                )
            ),
            albumSource = track.albumId?.let { AlbumSource(source = subsonic, idAtSource = it) },
            albumInfo = track.album?.let { albumTitle ->
                AlbumInfo(
                    albumCover = track.coverArt?.let { ImageItem.UrlItem(CoverUrlCodec.buildCoverUrl(subsonic, it)) },
                    name = albumTitle,
                )
            },
        )
    }

    // ── Date helpers ─────────────────────────────────────────────────────────────

    private fun parseReleaseDate(value: String): Pair<LocalDate, Boolean>? {
        val clean = value.trim()
        val year = clean.toIntOrNull()
        // A bare positive number is taken as a year: " 1999 " trims to 1999 and is returned with
        // the flag true.
        if (year != null && year > 0) return ReleaseDateFormatter.yearStartLocalDate(year) to true
        // Otherwise only the first ten characters are parsed, so "2021-06-15T10:00:00Z" becomes
        // 2021-06-15. Any parse failure returns null.
        val date = runCatching { LocalDate.parse(clean.take(10)) }.getOrNull() ?: return null
        // A full date is flagged year-only when it falls on January 1, so 2021-01-01 gives true
        // and 2021-06-15 gives false.
        return date to (date.month == kotlinx.datetime.Month.JANUARY && date.day == 1)
    }

    /**
     * Trims the text, then parses it as an ISO-8601 instant. Malformed text gives null rather than
     * throwing, which leaves addedAt unset.
     */
    private fun parseInstant(value: String): Instant? =
        runCatching { Instant.parse(value.trim()) }.getOrNull()
}
