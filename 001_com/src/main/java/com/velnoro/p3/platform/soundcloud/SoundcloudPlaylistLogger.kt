package com.velnoro.p3.platform.soundcloud

import com.velnoro.music.platform.ReadCompleteness

internal fun logPlaylist(playlist: SoundcloudPlaylist) {
    // Compares tracks actually read against the playlist's declared track_count.
    ReadCompleteness.checkFullyRead(
        resource = "SoundCloud playlist ${playlist.id}",
        itemsRead = playlist.tracks.size,
        declaredTotal = playlist.track_count,
    )
}
