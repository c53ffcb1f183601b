/*
 * Flags which track attributes and which kinds of track source are present; the source flags
 * default to false.
 */
package com.velnoro.djlibrary.domain.core

data class TrackAttributePresence(
    val hasBpm: Boolean,
    val hasKey: Boolean,
    val hasStarRating: Boolean,
    val hasColor: Boolean,
    val hasRekordboxTracks: Boolean = false,
    val hasNonRekordboxFileTracks: Boolean = false,
    val hasFileTracks: Boolean = false,
    val hasBandcampCollectionTracks: Boolean = false
)
