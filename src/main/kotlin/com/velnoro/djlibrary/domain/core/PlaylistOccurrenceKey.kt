/*
 * Value key built from playlist tag source, tag id, track id and position.
 */
package com.velnoro.djlibrary.domain.core

data class PlaylistOccurrenceKey(
    val playlistTagSource: Source, val playlistTagId: String, val trackId: Long, val position: Int
)
