/*
 * Passes a playlist's loaded track count and its reported track_count to ReadCompleteness,
 * labelled with the playlist id.
 */
package com.velnoro.p3.platform.soundcloud

import com.velnoro.music.platform.ReadCompleteness

internal fun logPlaylist(playlist: SoundcloudPlaylist) {
    ReadCompleteness.checkFullyRead(
        source = "SoundCloud playlist ${playlist.id}",
        count = playlist.tracks.size,
        expected = playlist.track_count,
    )
}
