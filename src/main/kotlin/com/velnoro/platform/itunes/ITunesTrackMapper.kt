/*
 * Turns iTunes tracks and playlists into SourcedTrack, Tag and PlaylistPosition values. mapTrack
 * merges each ITunesTrack with metadata read from its audio file, so non-blank file values replace
 * the library's title, artist and album, and embedded artwork is cached. libraryTag and
 * trackPositions share the id "itunes-library", while playlistTag and playlistPositions share each
 * playlist's persistentId. The class holds no state.
 */
package com.velnoro.platform.itunes

import com.velnoro.app.data.file.FileArtworkCache
import com.velnoro.app.data.file.readAudioMetadata
import com.velnoro.djlibrary.domain.core.AlbumInfo
import com.velnoro.djlibrary.domain.core.AlbumSource
import com.velnoro.djlibrary.domain.core.Artist
import com.velnoro.djlibrary.domain.core.Genre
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
import kotlinx.datetime.LocalDate
import kotlin.time.Instant

class ITunesTrackMapper {
    /**
     * Tags and positions are attached exactly as passed in; the root id is the normalized
     * persistent id.
     */
    fun mapTrack(source: Source.ITunes, fileSource: Source.File.ITunesFile, track: ITunesTrack, tags: List<Tag>, positions: List<PlaylistPosition>): SourcedTrack {
        val persistentId = ITunesNormalizer.normalizePersistentId(track.persistentId)
        val filePath = ITunesNormalizer.fileUrlToPath(track.location)
        // Without a resolvable path no file is read, so every lookup below falls back to the
        // library's values.
        val metadata = filePath?.let { readAudioMetadata(it) } ?: emptyMap()
        // Embedded file tags take precedence over the library's values when present
        val title = (metadata["title"] as? String)?.takeIf { it.isNotBlank() } ?: track.title
        val artist = (metadata["author"] as? String)?.takeIf { it.isNotBlank() } ?: track.artist
        val albumName = (metadata["album"] as? String)?.takeIf { it.isNotBlank() } ?: track.album
        // The cache key hashes the path, or the persistent id when there is none, and replaces the
        // minus sign so a hash of -123 becomes n123; a null from the cache leaves no cover.
        val artworkRef = (metadata["image"] as? ByteArray)?.let { bytes ->
            FileArtworkCache.saveBytes(
                (filePath ?: persistentId).hashCode().toString().replace("-", "n"),
                bytes,
            )?.let { ref -> ImageItem.FileItem(ref) }
        }
        // Splits on commas and ampersands, so "A, B & C" gives three artists, and a blank string
        // gives none.
        val artists = artist.split(",", "&")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .map { Artist(it) }
        // Shared by the root and file TrackSource; entries are skipped for a null path, a bit rate
        // of zero or less, or a blank grouping.
        val metadataList = buildList {
            add(Metadata("persistentId", persistentId))
            if (filePath != null) {
                add(Metadata("path", filePath))
            }
            add(Metadata("locationKind", track.locationKind.name))
            if (track.bitRate > 0) {
                add(Metadata("bitRate", track.bitRate.toString()))
            }
            if (track.grouping.isNotBlank()) {
                add(Metadata("grouping", track.grouping))
            }
        }
        val addedAt = track.dateAddedEpochMs?.let { Instant.fromEpochMilliseconds(it) }
        // Zero or negative bpm, year and duration become null, as do blank genre and comments; the
        // year 1999 becomes 1 January 1999, and 215000 ms becomes 215.
        val trackInfo = TrackInfo(
            title = title,
            artists = artists,
            bpm = track.bpm.takeIf { it > 0 }?.toFloat(),
            key = null,
            genres = listOfNotNull(track.genre.takeIf { it.isNotBlank() }?.let { Genre(it) }),
            releaseDate = track.year.takeIf { it > 0 }?.let { LocalDate(it, 1, 1) },
            recordLabel = null,
            duration = track.durationMs.takeIf { it > 0 }?.div(1000),
            starRating = null,
            comments = track.comments.takeIf { it.isNotBlank() },
        )
        // Empty when the track has no file path.
        val fileSources = listOfNotNull(
            filePath?.let { TrackSource(fileSource, it, track.albumPersistentId, metadataList) },
        )
        // A blank album name drops the album, together with any artwork cached above.
        val album = if (albumName.isBlank()) null else AlbumInfo(
            name = albumName,
            albumCover = artworkRef,
        )
        val albumSource = track.albumPersistentId?.let { AlbumSource(source, it) }
        return SourcedTrack(
            rootSource = TrackSource(source, persistentId, track.albumPersistentId, metadataList),
            trackInfo = trackInfo,
            tagsAtSource = tags,
            playlistPositions = positions,
            metaSources = fileSources,
            albumSource = albumSource,
            albumInfo = album,
        )
    }

    /**
     * Its id must stay equal to the playlistTagId used by trackPositions.
     */
    fun libraryTag(source: Source.ITunes): Tag = Tag(
        source = TagSource.Active(source, "itunes-library"),
        name = "Library",
        type = TagType.Tag,
        comments = null,
        platformListKind = PlatformListKinds.itunesLibrary,
    )

    fun playlistTag(source: Source.ITunes, playlist: ITunesPlaylist): Tag = Tag(
        source = TagSource.Active(source, playlist.persistentId),
        name = playlist.name,
        type = TagType.Playlist,
        comments = null,
        platformListKind = PlatformListKinds.itunesPlaylist,
    )

    /**
     * Positions follow list order starting at 0, and ids pass through the same normalization as
     * mapTrack's root id.
     */
    fun trackPositions(source: Source.ITunes, tracks: List<ITunesTrack>): List<PlaylistPosition> = listOf(
        PlaylistPosition(
            playlistTagSource = source,
            playlistTagId = "itunes-library",
            positions = tracks.mapIndexed { index, track ->
                PositionEntry(
                    trackIdAtSource = ITunesNormalizer.normalizePersistentId(track.persistentId),
                    position = index,
                    addedAt = track.dateAddedEpochMs?.let { Instant.fromEpochMilliseconds(it) },
                )
            },
        ),
    )

    /**
     * Playlist track ids are used as given, without normalization, and entries carry no added
     * time.
     */
    fun playlistPositions(source: Source.ITunes, playlist: ITunesPlaylist): List<PlaylistPosition> = listOf(
        PlaylistPosition(
            playlistTagSource = source,
            playlistTagId = playlist.persistentId,
            positions = playlist.trackPersistentIds.mapIndexed { index, trackId ->
                PositionEntry(trackIdAtSource = trackId, position = index)
            },
        ),
    )
}
