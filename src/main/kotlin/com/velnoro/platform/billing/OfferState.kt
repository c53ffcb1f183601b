/*
 * Models the supporter offer's load as one of four states; only Ready and CodesOnly carry the
 * offer.
 */
package com.velnoro.platform.billing

/** Supporter offer loading state. */
sealed interface OfferState {
    data object Loading : OfferState
    data class Ready(val offer: SupporterOffer) : OfferState
    data class CodesOnly(val offer: SupporterOffer) : OfferState
    data object Failed : OfferState
}
