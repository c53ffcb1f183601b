/*
 * Holds one row of boolean flags that a Room query maps by column name, each telling whether a
 * track attribute or a track source is present.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.ColumnInfo

/**
 * Room fills each property from the result column named in its ColumnInfo, so the query must alias
 * its columns to exactly these names.
 */
data class TrackAttributePresenceRow(
    @ColumnInfo(name = "has_bpm") val hasBpm: Boolean,
    @ColumnInfo(name = "has_key") val hasKey: Boolean,
    @ColumnInfo(name = "has_star_rating") val hasStarRating: Boolean,
    @ColumnInfo(name = "has_color") val hasColor: Boolean,
    @ColumnInfo(name = "has_rekordbox_tracks") val hasRekordboxTracks: Boolean,
    @ColumnInfo(name = "has_non_rekordbox_file_tracks") val hasNonRekordboxFileTracks: Boolean,
    @ColumnInfo(name = "has_file_tracks") val hasFileTracks: Boolean,
    @ColumnInfo(name = "has_bandcamp_collection_tracks") val hasBandcampCollectionTracks: Boolean,
)
