package com.velnoro.platform.billing

import com.velnoro.p3.api.billing.BillingOfferResponse
import com.velnoro.p3.api.billing.BillingSubscriptionResponse

/**
 * The membership card's state.
 */
sealed interface MembershipState {
    /** No session. */
    data object SignedOut : MembershipState
    /**
     * Carries no offer or subscription; Offer and Active hold those.
     */
    data object Loading : MembershipState

    /**
     * No active membership. [endedMembership] is a previous membership that has ended, when known.
     */
    data class Offer(
        val offer: BillingOfferResponse,
        val confirming: Boolean,
        val endedMembership: BillingSubscriptionResponse? = null,
    ) : MembershipState

    /**
     * Active membership. [confirmingCancel] while a cancel confirmation is shown.
     */
    data class Active(
        val subscription: BillingSubscriptionResponse,
        val confirmingCancel: Boolean = false,
    ) : MembershipState

    /**
     * Unlike StatusUnavailable, this carries a message; StatusUnavailable holds only its retrying
     * flag.
     */
    data class Error(val message: String) : MembershipState
    /** Membership status could not be read. */
    data class StatusUnavailable(val retrying: Boolean = false) : MembershipState
}
