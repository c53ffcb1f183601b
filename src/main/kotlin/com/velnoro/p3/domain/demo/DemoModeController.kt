/*
 * Seeds and removes a fixed set of demo library data through TrackRepository and SourceRepository.
 * seedDemoLibrary first calls clearDemoLibrary. It then creates a local-folder root, a USB root, a
 * playlist tag and a plain tag, and finally saves six tracks built by createDemoTracks and
 * buildTrack that point at those roots and tags. clearDemoLibrary finds the demo data again by
 * scanning sources of the two demo source types and by matching tag ids against demoTagKeys, so
 * the ids given at creation and that set must stay equal. Both public methods log any exception
 * and turn it into Left(Marker); otherwise they return Right(Unit).
 */
package com.velnoro.p3.domain.demo

import arrow.core.Either
import com.velnoro.djlibrary.domain.core.AlbumInfo
import com.velnoro.djlibrary.domain.core.AlbumSource
import com.velnoro.djlibrary.domain.core.Artist
import com.velnoro.djlibrary.domain.core.Genre
import com.velnoro.djlibrary.domain.core.Marker
import com.velnoro.djlibrary.domain.core.PlatformListKinds
import com.velnoro.djlibrary.domain.core.PlaylistPosition
import com.velnoro.djlibrary.domain.core.PositionEntry
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.SourcedTrack
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TagSource
import com.velnoro.djlibrary.domain.core.TagType
import com.velnoro.djlibrary.domain.core.TrackInfo
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.djlibrary.domain.core.TrackSource
import kotlinx.datetime.LocalDate

/**
 * Holds no state of its own: everything it seeds or clears lives in the two repositories, so a
 * second seedDemoLibrary call first removes what the first one wrote.
 */
class DemoModeController(
    private val libraryStore: TrackRepository,
    private val sourceStore: SourceRepository,
) {
    /**
     * The result is Right(Unit) only when clearing succeeds and no create or save step throws.
     */
    suspend fun seedDemoLibrary(): Either<Marker, Unit> {
        // Clearing first keeps repeated seeding from stacking duplicate sources, tags and tracks.
        // A failed clear returns its Left unchanged, and nothing is written.
        val cleared = clearDemoLibrary()
        if (cleared is Either.Left) return cleared

        return runCatching {
            // Roots are created before tags and tracks because each TrackSource and AlbumSource
            // built later refers to localRoot or usbRoot.
            val localRoot = sourceStore.createLocalFolder(
                name = "[Demo] Review library",
                rootPath = "/tangle-demo/review-library",
            ).unwrap("demo local folder")
            val usbRoot = sourceStore.createUSB(
                name = "[Demo] USB crate",
                rootPath = "/tangle-demo/usb-crate",
            ).unwrap("demo usb")

            // The source ids here must match demoTagKeys exactly; otherwise clearDemoLibrary would
            // never find these tags and they would survive a reset.
            val playlist = Tag(
                source = TagSource.Active(Source.Tangle(0L), "demo:playlist:review"),
                name = "[Demo] App Review set",
                type = TagType.Playlist,
                comments = "Review-only demo playlist.",
                platformListKind = PlatformListKinds.tanglePlaylist,
            )
            val tag = Tag(
                source = TagSource.Active(Source.Tangle(0L), "demo:tag:review"),
                name = "[Demo] Favorites",
                type = TagType.Tag,
                comments = "Review-only demo tag.",
                platformListKind = PlatformListKinds.tangleTag,
            )
            // Tags are written before tracks because each track lists them in tagsAtSource and
            // refers to the playlist in playlistPositions.
            libraryStore.createTag(playlist).unwrap("demo playlist")
            libraryStore.createTag(tag).unwrap("demo tag")

            // The label uses index + 1, so the first track in the list is reported as #1.
            createDemoTracks(localRoot, usbRoot, playlist, tag).forEachIndexed { index, track ->
                libraryStore.saveTrack(track).unwrap("demo track #${index + 1}")
            }
        }.fold(
            onSuccess = { Either.Right(Unit) },
            onFailure = { error ->
                getLogger().error("DemoModeController", error) { "Failed to seed demo library: ${error.message}" }
                // Roll back whatever part of the demo data was already written.
                clearDemoLibrary()
                Either.Left(Marker)
            },
        )
    }

    /**
     * Source cleanup runs before tag cleanup. Any exception in either part, including the error()
     * below, skips the remaining deletes, is logged and yields Left(Marker), so a partial clear is
     * possible.
     */
    suspend fun clearDemoLibrary(): Either<Marker, Unit> = runCatching {
        // Only LocalFolder and USB sources are scanned, and among them only those for which
        // isDemoSource() holds are removed.
        demoSourceTypes().forEach { type ->
            sourceStore.getByType(type)
                .filter { it.source.isDemoSource() }
                .forEach { source ->
                    libraryStore.deleteSourceData(source.source).unwrap("delete ${source.source.displayName} demo data")
                    // Track data for a source is deleted before the source row itself, so the row
                    // is not removed while its tracks are still stored.
                    sourceStore.delete(source.source.id).unwrap("delete ${source.source.displayName} source row")
                }
        }

        // A failure to list tags stops tag cleanup and the result becomes Left(Marker).
        val tags = when (val result = libraryStore.getAllTags()) {
            is Either.Left -> error("Failed to list tags for demo cleanup")
            is Either.Right -> result.value
        }
        // Both checks are needed: a tag counts as demo only when its source is Source.Tangle and
        // its id is one of the demo keys, so a tag with the same id from another source is left
        // alone.
        tags
            .filter { tag -> tag.source.source is Source.Tangle && tag.source.id in demoTagKeys }
            .forEach { tag ->
                libraryStore.permanentlyDeleteTagAndDanglingTracks(tag).unwrap("delete demo tag ${tag.source.id}")
            }
    }.fold(
        onSuccess = { Either.Right(Unit) },
        onFailure = { error ->
            getLogger().error("DemoModeController", error) { "Failed to clear demo library: ${error.message}" }
            Either.Left(Marker)
        },
    )

    /**
     * Only sources of these types are looked at during cleanup, matching the two root kinds
     * seedDemoLibrary creates.
     */
    private fun demoSourceTypes(): Set<SourceType> = setOf(SourceType.LocalFolder, SourceType.USB)

    /**
     * Builds six tracks. Four are in the playlist with positions 1 to 4 (Afterglow, Velvet Signal,
     * Static Bloom, Sunset Archive). Three are in the plain tag (Afterglow, Static Bloom, Neon
     * Harbor), and Night Drive Tool is in neither. Afterglow and Neon Harbor also carry a second
     * location on the USB root through markerCandidates.
     */
    private fun createDemoTracks(
        localRoot: Source.File.LocalFolder,
        usbRoot: Source.File.USB,
        playlist: Tag,
        tag: Tag,
    ): List<SourcedTrack> {
        val localAlbum = "Night Drive"
        val cityAlbum = "City Lights"
        val usbAlbum = "Late Checkout"

        // Each idAtSource is a path under its root's rootPath. Afterglow's local file and its USB
        // copy share a file name but differ in path and album id.
        val afterglow = buildTrack(
            trackSource = TrackSource(
                source = localRoot,
                idAtSource = "/tangle-demo/review-library/afterglow.wav",
                albumIdAtSource = "demo-album-night-drive",
            ),
            displayName = "[Demo] Afterglow",
            artists = listOf("North Arcade"),
            genres = listOf("House", "Breakbeat"),
            tempo = 126f,
            key = "8A",
            durationSeconds = 246,
            releaseDate = LocalDate(2025, 4, 11),
            label = "Demo Signal",
            comment = "Review sample with merged Spotify + Rekordbox sources.",
            albumName = localAlbum,
            albumCandidateId = "demo-album-night-drive",
            containingTags = listOf(playlist, tag),
            playlistPosition = 1,
            markerCandidates = listOf(
                TrackSource(
                    source = usbRoot,
                    idAtSource = "/tangle-demo/usb-crate/afterglow.wav",
                    albumIdAtSource = "demo-usb-night-drive",
                ),
            ),
        )

        val velvetSignal = buildTrack(
            trackSource = TrackSource(
                source = localRoot,
                idAtSource = "/tangle-demo/review-library/velvet-signal.aiff",
                albumIdAtSource = "demo-album-city-lights",
            ),
            displayName = "[Demo] Velvet Signal",
            artists = listOf("Luma Circuit"),
            genres = listOf("Indie Dance"),
            tempo = 122f,
            key = "6A",
            durationSeconds = 233,
            releaseDate = LocalDate(2024, 11, 2),
            label = "Fictional FM",
            comment = "Review sample in the demo playlist.",
            albumName = cityAlbum,
            albumCandidateId = "demo-album-city-lights",
            containingTags = listOf(playlist),
            playlistPosition = 2,
        )

        val staticBloom = buildTrack(
            trackSource = TrackSource(
                source = usbRoot,
                idAtSource = "/tangle-demo/usb-crate/static-bloom.mp3",
                albumIdAtSource = "demo-usb-late-checkout",
            ),
            displayName = "[Demo] Static Bloom",
            artists = listOf("Mira Static"),
            genres = listOf("Techno"),
            tempo = 129f,
            key = "9A",
            durationSeconds = 318,
            releaseDate = LocalDate(2023, 9, 8),
            label = "Late Checkout",
            comment = "Review sample for a Rekordbox-only track.",
            albumName = usbAlbum,
            albumCandidateId = "demo-usb-late-checkout",
            containingTags = listOf(playlist, tag),
            playlistPosition = 3,
        )

        // Neon Harbor is only in the plain tag and gets no playlistPosition, so buildTrack gives
        // it an empty playlistPositions list.
        val neonHarbor = buildTrack(
            trackSource = TrackSource(
                source = localRoot,
                idAtSource = "/tangle-demo/review-library/neon-harbor.flac",
                albumIdAtSource = "demo-album-neon-harbor",
            ),
            displayName = "[Demo] Neon Harbor",
            artists = listOf("Glass Marina"),
            genres = listOf("Progressive House"),
            tempo = 124f,
            key = "10A",
            durationSeconds = 275,
            releaseDate = LocalDate(2026, 1, 17),
            label = "Harbor Club",
            comment = "Review sample with multiple sources and detailed metadata.",
            albumName = "Neon Harbor",
            albumCandidateId = "demo-album-neon-harbor",
            containingTags = listOf(tag),
            markerCandidates = listOf(
                TrackSource(
                    source = usbRoot,
                    idAtSource = "/tangle-demo/usb-crate/neon-harbor.flac",
                    albumIdAtSource = "demo-usb-neon-harbor",
                ),
            ),
        )

        // With no containing tags, playlistTag is null in buildTrack, and this track belongs to no
        // list.
        val toolRoom = buildTrack(
            trackSource = TrackSource(
                source = usbRoot,
                idAtSource = "/tangle-demo/usb-crate/night-drive-tool.wav",
                albumIdAtSource = "demo-usb-tool-room",
            ),
            displayName = "[Demo] Night Drive Tool",
            artists = listOf("Warehouse Unit"),
            genres = listOf("Tech House"),
            tempo = 128f,
            key = "7A",
            durationSeconds = 401,
            releaseDate = LocalDate(2022, 6, 21),
            label = "Tool Room Demo",
            comment = "Review sample with no playlist membership.",
            albumName = "Tool Room Demo",
            albumCandidateId = "demo-usb-tool-room",
            containingTags = emptyList(),
        )

        // Position 4 continues the playlist order after Static Bloom at 3.
        val sunsetArchive = buildTrack(
            trackSource = TrackSource(
                source = localRoot,
                idAtSource = "/tangle-demo/review-library/sunset-archive.m4a",
                albumIdAtSource = "demo-album-sunset-archive",
            ),
            displayName = "[Demo] Sunset Archive",
            artists = listOf("Memory Index"),
            genres = listOf("Electronica"),
            tempo = 116f,
            key = "5A",
            durationSeconds = 262,
            releaseDate = LocalDate(2024, 3, 9),
            label = "Archive Works",
            comment = "Review sample for search, filters, and playlists.",
            albumName = "Sunset Archive",
            albumCandidateId = "demo-album-sunset-archive",
            containingTags = listOf(playlist),
            playlistPosition = 4,
        )

        // List order sets the save order and the #n labels used in seedDemoLibrary.
        return listOf(afterglow, velvetSignal, staticBloom, neonHarbor, toolRoom, sunsetArchive)
    }

    /**
     * Every track gets starRating 4. Its album identity pairs the track's own root source with
     * albumCandidateId, and metaSources receives markerCandidates unchanged.
     */
    private fun buildTrack(
        trackSource: TrackSource,
        displayName: String,
        artists: List<String>,
        genres: List<String>,
        tempo: Float,
        key: String,
        durationSeconds: Int,
        releaseDate: LocalDate,
        label: String,
        comment: String,
        albumName: String,
        albumCandidateId: String,
        containingTags: List<Tag>,
        playlistPosition: Int? = null,
        markerCandidates: List<TrackSource> = emptyList(),
    ): SourcedTrack {
        // Only the first tag whose capabilities report hasOrder gets a position. For Afterglow,
        // with [playlist, tag] and position 1, this yields one PlaylistPosition with a single
        // entry mapping its idAtSource to 1, provided the playlist tag reports hasOrder.
        val playlistTag = containingTags.firstOrNull { it.capabilities.hasOrder }
        return SourcedTrack(
            rootSource = trackSource,
            trackInfo = TrackInfo(
                title = displayName,
                artists = artists.map(::Artist),
                bpm = tempo,
                key = key,
                genres = genres.map(::Genre),
                releaseDate = releaseDate,
                recordLabel = label,
                duration = durationSeconds,
                starRating = 4,
                comments = comment,
            ),
            tagsAtSource = containingTags,
            playlistPositions = if (playlistTag != null && playlistPosition != null) {
                // Each track carries its own PlaylistPosition with one PositionEntry, so the four
                // playlist tracks give four separate objects for the same playlist.
                listOf(
                    PlaylistPosition(
                        playlistTagSource = playlistTag.source.source,
                        playlistTagId = playlistTag.id,
                        positions = listOf(
                            PositionEntry(
                                trackIdAtSource = trackSource.idAtSource,
                                position = playlistPosition,
                            ),
                        ),
                    ),
                )
            } else {
                // Used when there is no ordered tag or no position was given, as for Neon Harbor
                // (plain tag, no position) and Night Drive Tool (no tags).
                emptyList()
            },
            metaSources = markerCandidates,
            albumSource = AlbumSource(
                source = trackSource.source,
                idAtSource = albumCandidateId,
            ),
            albumInfo = AlbumInfo(
                name = albumName,
                albumCover = null,
            ),
        )
    }

    /**
     * Shared by both public methods without creating any instance state.
     */
    private companion object {
        /**
         * Source ids of the two demo tags, which clearDemoLibrary uses to recognise them; they
         * must equal the ids set in seedDemoLibrary.
         */
        val demoTagKeys = setOf("demo:playlist:review", "demo:tag:review")
    }
}
