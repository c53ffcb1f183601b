/*
 * Merges the metadata of several linked tracks into one result, using the pinned track to settle
 * conflicts. mergeTrackInfo builds a single TrackInfo: artist and genre lists are chosen whole,
 * and every scalar field goes through resolveField. mergeAlbums puts the pinned track first, then
 * groups all albums by trimmed, lowercased name into AlbumAccumulator entries. Each group gathers
 * its sources without duplicates and records the ids of the tracks that carried it.
 */
package com.velnoro.domain.merge

import com.velnoro.djlibrary.domain.core.Album
import com.velnoro.djlibrary.domain.core.AlbumSource
import com.velnoro.djlibrary.domain.core.Artist
import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.djlibrary.domain.core.Genre
import com.velnoro.djlibrary.domain.core.TrackInfo

object AlbumMerger {

    /**
     * Each pair holds a merged album and the ids of the tracks whose album lists contributed to
     * it, in the order they were first seen.
     */
    data class MergedAlbumResult(
        val albumsWithSourceTrackIds: List<Pair<Album, List<Long>>>
    )

    fun mergeTrackInfo(tracks: List<EntangledTrack>, trackId: Long): TrackInfo {
        /**
         * first throws NoSuchElementException when no track has this id, so the caller must pass
         * an id present in tracks.
         */
        val pinnedRow = tracks.first { it.trackId == trackId }
        val p = pinnedRow.trackInfo

        val nonEmptyArtistLists = tracks
            .map { it.trackInfo.artists.filter { a -> a.name.isNotEmpty() } }
            .filter { it.isNotEmpty() }
        /**
         * For example, if only one track has named artists, that list is used even when the pinned
         * track has none.
         */
        val mergedArtists: List<Artist> = when {
            nonEmptyArtistLists.isEmpty() -> emptyList()
            nonEmptyArtistLists.size == 1 -> nonEmptyArtistLists.first()
            // With named artists on two or more tracks, the pinned track's own list wins whenever
            // it has any named entries, without its blank ones; otherwise the first named list in
            // input order is used.
            p.artists.any { it.name.isNotEmpty() } -> p.artists.filter { it.name.isNotEmpty() }
            else -> nonEmptyArtistLists.first()
        }

        val nonEmptyGenreLists = tracks
            .map { it.trackInfo.genres.filter { g -> g.name.isNotEmpty() } }
            .filter { it.isNotEmpty() }
        val mergedGenres: List<Genre> = when {
            nonEmptyGenreLists.isEmpty() -> emptyList()
            nonEmptyGenreLists.size == 1 -> nonEmptyGenreLists.first()
            p.genres.any { it.name.isNotEmpty() } -> p.genres.filter { it.name.isNotEmpty() }
            else -> nonEmptyGenreLists.first()
        }

        /**
         * title and duration are the only fields with fallbacks, so they get "" and 0 when no
         * track supplies a value.
         */
        return TrackInfo(
            title = resolveField(tracks, p) { it.title } ?: "",
            artists = mergedArtists,
            bpm = resolveField(tracks, p) { it.bpm },
            key = resolveField(tracks, p) { it.key },
            genres = mergedGenres,
            releaseDate = resolveField(tracks, p) { it.releaseDate },
            recordLabel = resolveField(tracks, p) { it.recordLabel },
            duration = resolveField(tracks, p) { it.duration } ?: 0,
            starRating = resolveField(tracks, p) { it.starRating },
            comments = resolveField(tracks, p) { it.comments }
        )
    }

    fun mergeAlbums(tracks: List<EntangledTrack>, pinnedTrackId: Long): MergedAlbumResult {
        if (tracks.isEmpty()) return MergedAlbumResult(emptyList())

        // A linked map keeps the output albums in the order their names first appear, and the
        // pinned track's albums come first.
        val accumulatorByName = linkedMapOf<String, AlbumAccumulator>()

        // Pinned track first, so its album becomes the canonical one for each name
        val sortedTracks = tracks.sortedWith(object : Comparator<EntangledTrack> {
            override fun compare(a: EntangledTrack, b: EntangledTrack): Int {
                val aPinned = a.trackId == pinnedTrackId
                val bPinned = b.trackId == pinnedTrackId
                // compareValues(false, true) is negative, so a pinned a sorts before b. sortedWith
                // is stable, so the other tracks keep their input order.
                return compareValues(bPinned, aPinned)
            }
        })

        for (track in sortedTracks) {
            for (album in track.albums) {
                // "  Live EP " and "live ep" map to the same key and merge into one album.
                val normalizedName = album.info.name.trim().lowercase()
                // On the first sight of a name, the accumulator is seeded with that album's
                // sources. The loop below then finds each of them already present and adds
                // nothing.
                val accumulator = accumulatorByName.getOrPut(normalizedName) {
                    AlbumAccumulator(
                        albumSources = album.sources.toMutableList(),
                        sourceTrackIds = mutableListOf(),
                        canonicalAlbum = album
                    )
                }

                // A source counts as a duplicate only when both source and idAtSource match.
                for (albumSource in album.sources) {
                    val alreadyPresent = accumulator.albumSources.any {
                        it.source == albumSource.source && it.idAtSource == albumSource.idAtSource
                    }
                    if (!alreadyPresent) {
                        accumulator.albumSources.add(albumSource)
                    }
                }

                // A track that lists two albums with the same normalized name is recorded only
                // once.
                if (track.trackId !in accumulator.sourceTrackIds) {
                    accumulator.sourceTrackIds.add(track.trackId)
                }
            }
        }

        // The canonical album keeps its own fields, and only its sources are replaced by the
        // merged list.
        val result = accumulatorByName.values.map { accumulator ->
            accumulator.canonicalAlbum.copy(sources = accumulator.albumSources.toList()) to
                    accumulator.sourceTrackIds.toList()
        }

        return MergedAlbumResult(albumsWithSourceTrackIds = result)
    }

    private data class AlbumAccumulator(
        val albumSources: MutableList<AlbumSource>,
        val sourceTrackIds: MutableList<Long>,
        val canonicalAlbum: Album
    )

    // Single non-null value wins; with several, the pinned track's value is preferred
    private fun <T> resolveField(
        tracks: List<EntangledTrack>,
        pinnedTrackInfo: TrackInfo,
        selector: (TrackInfo) -> T?
    ): T? {
        /**
         * Only null values are dropped here; a value such as an empty string still counts as
         * present.
         */
        val nonEmptyValues = tracks.map { it.trackInfo }.mapNotNull(selector)
        return when {
            nonEmptyValues.isEmpty() -> null
            nonEmptyValues.size == 1 -> nonEmptyValues.first()
            selector(pinnedTrackInfo) != null -> selector(pinnedTrackInfo)
            else -> nonEmptyValues.first()
        }
    }
}
