package com.velnoro.p3.data.room.paging

import com.velnoro.p3.data.room.daos.PlaylistEntryRow

/**
 * Returns the stored rank unchanged, so every caller orders by the same value.
 */
fun PlaylistEntryRow.canonicalPlaylistOrderRank(): Int = playlistOrderRank
