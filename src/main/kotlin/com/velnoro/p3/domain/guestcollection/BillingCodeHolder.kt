package com.velnoro.p3.domain.guestcollection

import com.velnoro.p3.api.billing.RedeemLinkParser
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** In-memory holder for the current redeem code. */
@Suppress("unused")
class BillingCodeHolder {
    private val mutableState = MutableStateFlow<String?>(null)
    val state: StateFlow<String?> = mutableState.asStateFlow()

    /** Parses and stores the code from a link; false if no code could be parsed from it. */
    fun submitCode(link: String): Boolean {
        // An unparseable link leaves the previously held code unchanged.
        val code = RedeemLinkParser.parseRedeemCode(link) ?: return false
        mutableState.value = code
        return true
    }

    /** Clears the held code only if it is still [code]. */
    fun clearIfCurrent(code: String) {
        // Atomic compare, so a newer code submitted meanwhile survives; a stale clear does
        // nothing.
        mutableState.compareAndSet(code, null)
    }
}
