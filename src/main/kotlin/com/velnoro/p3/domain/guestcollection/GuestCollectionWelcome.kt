package com.velnoro.p3.domain.guestcollection

/**
 * Dismissing this welcome marks userId as seen.
 */
data class GuestCollectionWelcome(
    val userId: String,
    /** Username of the guest's Bandcamp collection, if there is one. */
    val bandcampUsername: String?,
    /** Other supported collection sources they also have collections for. */
    val otherSources: List<String>,
)
