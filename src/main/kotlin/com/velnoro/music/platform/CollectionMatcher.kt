package com.velnoro.music.platform

import com.velnoro.p3.platform.subsonic.SubsonicAlbumSummary

/**
 * Compares the Bandcamp collection with the Subsonic album list to tell
 * whether both belong to the same account. Up to 20 evenly spaced items are
 * sampled; an item counts as found when one of its keys (see [keysOf]) is a
 * Subsonic album id.
 */
object CollectionMatcher {

    fun compareWithCollection(
        tracks: List<Tralbum>,
        albums: List<SubsonicAlbumSummary>
    ): AccountCheck {
        // Fewer than three items are too weak a sample to judge, so no mismatch is asserted.
        if (tracks.size < 3) return AccountCheck.Unverifiable
        val backupIds = albums.mapTo(mutableSetOf()) { it.id }
        val sample = sampleTracks(tracks)
        val found = sample.count { track -> keysOf(track).any { it in backupIds } }
        // Half or more found counts as the same account; e.g. 10 of 20 passes, 9 of 20 does not.
        return if (found >= sample.size * 0.5) AccountCheck.SameAccount
        else AccountCheck.DifferentAccounts(sample.size, found)
    }

    private fun sampleTracks(tracks: List<Tralbum>): List<Tralbum> {
        if (tracks.size <= 20) return tracks
        // Picks evenly spaced items; with 100 items the indices are 0, 5, 10 … 95.
        return List(20) { i -> tracks[i * tracks.size / 20] }
    }

    /**
     * A track also matches through its album's key, so an album stored whole still counts for its
     * tracks.
     */
    private fun keysOf(track: Tralbum): List<String> = listOfNotNull(
        ReleaseKeys.buildKey(track.tralbumType, track.tralbumId),
        track.albumId?.takeIf { track.tralbumType == "t" }?.let { ReleaseKeys.buildKey("a", it) }
    )
}
