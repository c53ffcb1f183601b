/*
 * Returns a release's tracks without heading entries, treating a null tracklist as empty.
 */
package com.velnoro.p3.platform.discogs.sync

import com.velnoro.p3.platform.discogs.models.DiscogsReleaseDetail
import com.velnoro.p3.platform.discogs.models.DiscogsTrack

fun getNonHeadingTracks(detail: DiscogsReleaseDetail): List<DiscogsTrack> {
    val tracks = detail.tracklist ?: emptyList()
    return tracks.filter { it.type != "heading" }
}
