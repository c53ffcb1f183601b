/*
 * Sorts playlist associations by ascending position using compareValues, which puts a null before
 * any value.
 */
package com.velnoro.p3.database

import com.velnoro.platform.rekordbox.RekordboxPlaylistAssociation

class PlaylistPositionComparator : Comparator<RekordboxPlaylistAssociation> {
    override fun compare(
        first: RekordboxPlaylistAssociation,
        second: RekordboxPlaylistAssociation,
    ): Int = compareValues(first.position, second.position)
}
