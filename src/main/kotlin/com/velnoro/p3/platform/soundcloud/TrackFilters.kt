package com.velnoro.p3.platform.soundcloud

import com.velnoro.music.platform.ReadCompleteness

/** Checks on what SoundCloud listed for a playlist before it is synced. */
object TrackFilters {

    /**
     * Throws an IncompleteReadException when the playlist lists fewer tracks than its
     * `track_count`; an unknown count passes.
     */
    fun check(playlist: SoundcloudPlaylist) {
        ReadCompleteness.checkFullyRead("SoundCloud playlist ${playlist.id}", playlist.tracks.size, playlist.track_count)
    }
}
