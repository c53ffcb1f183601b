/*
 * Formats a track's release date as text, judged against its sources2.
 */
package com.velnoro.djlibrary.domain.core

fun EntangledTrack.formatTrackRelease(): String {
    return ReleaseDateFormatter.formatReleaseDate(trackInfo.releaseDate, sources2)
}
