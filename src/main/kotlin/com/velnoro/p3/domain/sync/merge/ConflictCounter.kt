package com.velnoro.p3.domain.sync.merge

/**
 * Returns the unmatched-playlist count only when at least 5 are unmatched AND they make up
 * at least 50 % of the matched playlists.
 * Returns null otherwise.
 */
fun significantConflictCount(previews: List<PlaylistMergePreview>): Int? {
    val totalMatched = previews.count { it.baseSnapshot != null }
    val unmatched = previews.count { it.baseSnapshot != null && it.platformSnapshot == null }
    // Doubling avoids a fractional ratio. With 10 matched and 5 unmatched, 5*2 >= 10 passes. With
    // 4 unmatched it never passes, whatever the total.
    return if (unmatched >= 5 && unmatched * 2 >= totalMatched) unmatched else null
}
