/*
 * Holds one parsed track's artist, name, optional album and private id.
 */
package com.velnoro.p3.trackinfo

/**
 * The private id still counts in generated equals, hashCode and toString.
 */
data class ParsedTrackInfo(
    private val id: String, val artist: String, val trackName: String, val albumTitle: String?
)
