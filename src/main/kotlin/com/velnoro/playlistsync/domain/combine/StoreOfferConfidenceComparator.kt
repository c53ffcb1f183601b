package com.velnoro.playlistsync.domain.combine

/**
 * Sorts [StoreOffer] candidates by match confidence descending.
 */
class StoreOfferConfidenceComparator : Comparator<StoreOffer> {
    /**
     * Ties return 0, so a stable sort such as sortedWith keeps equal offers in their incoming
     * order.
     */
    override fun compare(a: StoreOffer, b: StoreOffer): Int =
        compareValues(b.confidence, a.confidence)  // descending: higher confidence first
}
