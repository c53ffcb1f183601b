/*
 * Ties files downloaded from Bandcamp purchases to library tracks that carry a Bandcamp source. A
 * release descriptor is matched to Bandcamp tracks by its id: the track's own id for type "t", or
 * its album id for any other type. Each downloaded file is then paired with one of those tracks,
 * either directly for a single track or by track number. importTracks merges the file's existing
 * track into that Bandcamp track, collectTrackSources only reports the pairing by path, and
 * buildDeviceIndex groups every Bandcamp track by album and by whether it has a file source.
 * Sources and tracks are read fresh from the repositories on each call, and no state is kept
 * between calls.
 */
package com.velnoro.platform.bandcampdownloads

import arrow.core.Either
import com.velnoro.app.data.file.encodeDocumentUri
import com.velnoro.app.data.file.isWithin
import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.djlibrary.domain.core.Marker
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.djlibrary.domain.core.TrackSource
import com.velnoro.djlibrary.domain.core.hasRootPath
import com.velnoro.p3.logging.Logger2
import kotlinx.coroutines.flow.first

/**
 * Links downloaded Bandcamp files to the library's Bandcamp tracks and
 * builds the device index.
 *
 * Downloaded files are merged into the matching Bandcamp tracks with
 * [TrackRepository.mergeTracks].
 */
class BandcampPurchaseImporter(
    private val sourceRepository: SourceRepository,
    private val trackRepository: TrackRepository,
    private val importLogger: Logger2,
) {
    /** Returns the download folder at [path], creating it when missing. */
    suspend fun findOrCreateFolder(path: String): Source.File? {
        // A folder already found by findFolderByPath is reused, and only otherwise is a new local
        // folder created; a failed creation yields null.
        findFolderByPath(path)?.let { return it }
        // Trailing slashes and backslashes are stripped, so "/music/dl/" and "/music/dl" give the
        // same root.
        return sourceRepository
            .createLocalFolder("Tangle Downloads", path.trimEnd('/', '\\'))
            .getOrNull()
    }

    /** Merges each downloaded file's track into its matching Bandcamp track; returns how many are linked. */
    suspend fun importTracks(folderPath: String, files: List<DownloadedFile>, dto: DownloadReleaseDto): Int {
        // Without a known folder, or without any Bandcamp track for this release, there is nothing
        // to merge into, so 0 is returned before the folder's tracks are read.
        val folder = findFolderByPath(folderPath) ?: return 0
        val numbered = matchNumberedTracks(dto)
        if (numbered.isEmpty()) return 0

        // A failed read is treated as an empty folder, so every file below is skipped.
        val existing = trackRepository.getAllTracksBySource(folder).getOrNull() ?: emptyList()
        var merged = 0
        for (file in files) {
            // The track already imported for this file is the one whose source in this folder has
            // the file's path. Paths are compared after encodeDocumentUri.
            val duplicate = existing.firstOrNull { track ->
                track.sources2.any { it.source == folder && samePath(it.idAtSource, file.path) }
            } ?: continue
            // Files with no matching Bandcamp track, such as a file without a track number in an
            // album download, are skipped and not counted.
            val target = pickNumberedTrack(file, dto, numbered) ?: continue
            // When the file's track already is the Bandcamp track, it counts as linked without
            // another merge.
            if (target.track.trackId == duplicate.trackId) {
                merged++
                continue
            }
            // The Bandcamp track is passed as primary, and the file's track is the other one in
            // the merge.
            val result = trackRepository.mergeTracks(
                trackIds = listOf(target.track.trackId, duplicate.trackId),
                primaryTrackId = target.track.trackId,
            )
            // Only a successful merge is counted; a failure is logged and the loop goes on with
            // the next file.
            if (result.isRight()) {
                merged++
            } else if (result.isLeft()) {
                val marker = (result as Either.Left).value
                importLogger.warn("BandcampPurchaseImporter") { describeLinkFailure(marker) }
            }
        }
        return merged
    }

    /** Maps downloaded file paths to the [TrackSource] of their Bandcamp track. */
    suspend fun collectTrackSources(
        dtoPairs: List<Pair<List<DownloadedFile>, DownloadReleaseDto>>,
    ): Map<String, TrackSource> {
        // Returning early avoids loading any source or track when there is nothing to map.
        if (dtoPairs.isEmpty()) return emptyMap()
        // Tracks are loaded once here and reused for every release in the list, instead of being
        // reloaded for each one.
        val perSource = loadTracksPerSource()
        return dtoPairs.flatMap { (files, dto) ->
            val numbered = matchNumberedTracks(dto, perSource)
            files.mapNotNull { file ->
                pickNumberedTrack(file, dto, numbered)?.let {
                    // Backslashes become slashes, so C:\a\b.flac is keyed as C:/a/b.flac. If two
                    // files give the same key, toMap keeps the last one.
                    file.path.replace('\\', '/') to it.source
                }
            }
        }.toMap()
    }

    /** Track numbers of items that already exist as file sources on this device. */
    suspend fun fileBackedTrackNumbers(dto: DownloadReleaseDto): Set<Int> =
        matchNumberedTracks(dto)
            .filter { numbered -> numbered.track.hasFileSource() }
            .mapNotNull { it.trackNumber }
            .toSet()

    /** Builds the index of Bandcamp track ids per release and of those backed by file sources. */
    suspend fun buildDeviceIndex(): BandcampDeviceIndexDto {
        val indexedFileTrackIds = mutableSetOf<String>()
        val releaseTrackIds = mutableMapOf<String, MutableSet<String>>()

        for (bandcamp in loadBandcampSources()) {
            // Unlike the other readers, an unreadable source fails the whole index instead of
            // counting as empty, so a partial index is never returned.
            val tracks = trackRepository.getAllTracksBySource(bandcamp).getOrNull()
                ?: throw IllegalStateException(ERR_LIBRARY_NOT_READY)
            for (track in tracks) {
                val source = track.findSourceTrack(bandcamp) ?: continue
                // A track whose album id cannot be resolved can still enter the file-backed list
                // but belongs to no release.
                val albumId = resolveAlbumId(track, bandcamp, source)
                if (albumId != null) {
                    releaseTrackIds.getOrPut(albumId) { mutableSetOf() }.add(source.idAtSource)
                }
                if (track.hasFileSource()) {
                    indexedFileTrackIds.add(source.idAtSource)
                }
            }
        }

        importLogger.info("BandcampPurchaseImporter") { summarizeIndex(releaseTrackIds, indexedFileTrackIds) }
        // Both lists are sorted, so the output order does not depend on set or repository order.
        return BandcampDeviceIndexDto(
            tracks = indexedFileTrackIds.sorted(),
            albums = releaseTrackIds.mapValues { it.value.sorted() },
        )
    }

    /**
     * Only the first emission of observeAll is used, meaning the sources current at call time. The
     * first file source with a root path that passes isWithin wins.
     */
    internal suspend fun findFolderByPath(path: String): Source.File? =
        sourceRepository.observeAll().first()
            .mapNotNull { it.source as? Source.File }
            .filter { it.hasRootPath && isWithin(path, it.rootPath) }
            .firstOrNull()

    private fun EntangledTrack.hasFileSource(): Boolean =
        sources2.any { it.source is Source.File }

    private fun resolveAlbumId(
        track: EntangledTrack,
        bandcamp: Source.Bandcamp,
        source: TrackSource,
    ): String? {
        // The source's own album id wins when it is non-blank. Otherwise the first non-blank album
        // id from the same Bandcamp source among the track's albums is used, and null results when
        // neither exists.
        source.albumIdAtSource?.takeIf { it.isNotBlank() }?.let { return it }
        return track.albums
            .flatMap { album -> album.sources }
            .firstOrNull { it.source == bandcamp && it.idAtSource.isNotBlank() }
            ?.idAtSource
    }

    private suspend fun loadBandcampSources(): List<Source.Bandcamp> =
        sourceRepository.observeAll().first().mapNotNull { it.source as? Source.Bandcamp }

    private suspend fun loadTracksPerSource(): List<Pair<Source.Bandcamp, List<EntangledTrack>>> =
        loadBandcampSources().map { bandcamp ->
            bandcamp to (trackRepository.getAllTracksBySource(bandcamp).getOrNull() ?: emptyList())
        }

    private suspend fun matchNumberedTracks(
        dto: DownloadReleaseDto,
        perSource: List<Pair<Source.Bandcamp, List<EntangledTrack>>>? = null,
    ): List<NumberedTrack> {
        val identity = dto.id.toString()
        return (perSource ?: loadTracksPerSource()).flatMap { (bandcamp, tracks) ->
            tracks.mapNotNull { track ->
                val source = track.findSourceTrack(bandcamp) ?: return@mapNotNull null
                // For type "t" the descriptor's id is compared with the track's own id; any other
                // type is compared with the resolved album id.
                val covers = if (dto.type == "t") {
                    source.idAtSource == identity
                } else {
                    resolveAlbumId(track, bandcamp, source) == identity
                }
                if (!covers) return@mapNotNull null
                // track_number is parsed with toIntOrNull, so "03" gives 3, while "3/12" gives
                // null, and an album file can never match a null number.
                NumberedTrack(
                    track = track,
                    trackNumber = source.getMetadataWithKey("track_number")?.toIntOrNull(),
                    source = source,
                )
            }
        }
    }

    private fun pickNumberedTrack(
        file: DownloadedFile,
        dto: DownloadReleaseDto,
        list: List<NumberedTrack>,
    ): NumberedTrack? = if (dto.type == "t") {
        // A single-track download matches only when exactly one distinct track has that id. Zero
        // tracks, or two different tracks, give null, while one track reached through two Bandcamp
        // sources counts once.
        list.distinctBy { it.track.trackId }.singleOrNull()
    } else {
        // The file's number must equal a parsed track number, and the first such track is taken. A
        // file without a number gets null.
        file.trackNumber?.let { number -> list.firstOrNull { it.trackNumber == number } }
    }

    private fun samePath(a: String, b: String): Boolean = encodeDocumentUri(a) == encodeDocumentUri(b)

    private companion object {
        const val ERR_LIBRARY_NOT_READY = "library not readable yet"
    }

    private data class NumberedTrack(
        val track: EntangledTrack,
        val trackNumber: Int?,
        val source: TrackSource,
    )
}

private fun describeLinkFailure(marker: Marker): String =
    "Could not link a downloaded file to its Bandcamp track: $marker"

private fun summarizeIndex(
    coveredReleases: Map<String, Set<String>>,
    purchasedTracks: Set<String>,
): String {
    // Ids are summed over releases, so releases of 3 and 2 tracks give "5 track(s) in 2
    // release(s)".
    val linked = coveredReleases.values.sumOf { it.size }
    return "Bandcamp index: $linked track(s) in ${coveredReleases.size} release(s), ${purchasedTracks.size} in file sources"
}
