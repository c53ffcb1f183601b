package com.velnoro.p3.domain.sharedplaylist

import com.velnoro.domain.sharedplaylist.SharedPlaylistLocalState

/**
 * Keeps only the local states whose `accountUserId` equals [accountUserId];
 * returns an empty map when no account user is given.
 */
internal fun filterByAccountUserId(
    states: Map<String, SharedPlaylistLocalState>,
    accountUserId: String?,
): Map<String, SharedPlaylistLocalState> {
    // A null user matches no state, even one whose accountUserId is null.
    if (accountUserId == null) return emptyMap()
    return states.filterValues { it.accountUserId == accountUserId }
}
