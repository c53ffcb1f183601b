package com.velnoro.platform.billing

/**
 * State of the supporter offer.
 */
sealed interface SupporterOfferState {
    /** An offer usable only through codes. */
    data class CodesOnly(val offer: SupporterOffer) : SupporterOfferState
    /** An offer ready to be shown. */
    data class Ready(val offer: SupporterOffer) : SupporterOfferState
    /** No usable offer; [reason] says why. */
    data class Unusable(val reason: String) : SupporterOfferState
}
