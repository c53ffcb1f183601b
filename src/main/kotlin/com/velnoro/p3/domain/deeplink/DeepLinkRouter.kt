/*
 * Offers a URI to three handlers in turn and reports whether one accepted it.
 */
package com.velnoro.p3.domain.deeplink

import com.velnoro.p3.domain.billing.SupporterReturnController
import com.velnoro.p3.domain.guestcollection.BillingCodeHolder
import com.velnoro.domain.sharedplaylist.SharedPlaylistState

class DeepLinkRouter(
    private val sharedPlaylistHandler: SharedPlaylistState,
    private val sourceHandler: BillingCodeHolder,
    private val billingHandler: SupporterReturnController,
) {
    /**
     * The || stops at the first true, so a URI claimed earlier never reaches later handlers.
     */
    fun handleUri(uri: String): Boolean =
        sharedPlaylistHandler.acceptInvite(uri) ||
            sourceHandler.submitCode(uri) ||
            billingHandler.handleLink(uri)
}
