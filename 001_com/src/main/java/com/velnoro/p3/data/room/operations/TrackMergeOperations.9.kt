package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.daos.ArtistDao
import com.velnoro.p3.data.room.daos.GenreDao
import com.velnoro.p3.data.room.daos.TrackArtistDao
import com.velnoro.p3.data.room.daos.TrackGenreDao
import com.velnoro.p3.data.room.entities.ArtistEntity
import com.velnoro.p3.data.room.entities.GenreEntity
import com.velnoro.p3.data.room.entities.TrackGenreEntity
import com.velnoro.p3.data.room.mappers.trackArtistEntities
import com.velnoro.djlibrary.domain.core.Artist
import com.velnoro.djlibrary.domain.core.Genre

/**
 * Writes merged artist and genre names for a single track, replacing its relation rows only when
 * the stored names differ.
 */
class TrackMergeOperations(
    private val artistDao: ArtistDao,
    private val trackArtistDao: TrackArtistDao,
    private val genreDao: GenreDao,
    private val trackGenreDao: TrackGenreDao,
) {
    /**
     * Persists the merged artist list and replaces the track's artist relations with exactly
     * the given artists (skipping blank names), or clears them when the merged list is empty
     * or contains no usable names. Nothing is written when the stored artist names already
     * match the merged ones in the same order.
     */
    private suspend fun persistMergedArtists(trackId: Long, artists: List<Artist>) {
        val artistNames = artists.map { artist -> artist.name }.filter { name -> name.isNotBlank() }
        val currentArtists = trackArtistDao.getArtistsForTrack(trackId).map { artist -> artist.artistName }
        val newArtists = artistNames

        // List equality makes order and duplicates count: stored [A, B] against merged [B, A]
        // still deletes and rewrites the relations.
        if (currentArtists == newArtists) {
            return
        }

        // Runs before the empty check so an all-blank merged list still clears existing relations.
        trackArtistDao.deleteArtistsForTrack(trackId)

        if (artistNames.isEmpty()) {
            return
        }

        // Artist rows are inserted before the relations that refer to them by name.
        artistDao.insertAllArtists(artistNames.map(::ArtistEntity))
        trackArtistDao.insertAllTrackArtists(trackArtistEntities(trackId, artistNames))
    }

    /**
     * Persists the merged genre list and replaces the track's genre relations with exactly
     * the given genres (skipping blank names), or clears them when the merged list is empty
     * or contains no usable names. Nothing is written when the stored genre names already
     * match the merged ones, regardless of order.
     */
    private suspend fun persistMergedGenres(trackId: Long, genres: List<Genre>) {
        val genreNames = genres.map { genre -> genre.name }.filter { name -> name.isNotBlank() }
        val currentGenres = trackGenreDao.getGenresForTrack(trackId).map { genre -> genre.genreName }
        val newGenres = genreNames

        // Set equality ignores order and repeats: stored [Rock, Pop] against merged [Pop, Rock,
        // Rock] counts as unchanged and writes nothing.
        if (currentGenres.toSet() == newGenres.toSet()) {
            return
        }

        // Runs before the empty check so an all-blank merged list still clears existing relations.
        trackGenreDao.deleteGenresForTrack(trackId)

        if (genreNames.isEmpty()) {
            return
        }

        genreDao.insertAllGenres(genreNames.map(::GenreEntity))
        trackGenreDao.insertAll(
            genreNames.map { genre ->
                TrackGenreEntity(
                    trackId = trackId,
                    genreName = genre,
                )
            },
        )
    }
}
