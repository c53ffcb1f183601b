/*
 * Mutable sync-to counters, all starting at zero so they can be incremented in place.
 */
package com.velnoro.app.data.file

data class SyncToStats(
    var tracksProcessed: Int = 0,
    var tagsAdded: Int = 0,
    var tagsRemoved: Int = 0,
    var playlistsAdded: Int = 0,
    var playlistsRemoved: Int = 0
) : SyncStats
