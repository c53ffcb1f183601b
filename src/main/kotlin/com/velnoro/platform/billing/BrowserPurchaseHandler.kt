package com.velnoro.platform.billing

import com.velnoro.djlibrary.domain.core.PlanResult

/**
 * [PurchaseHandler] for channels that use browser checkout.
 *
 * In-app [purchase] and [restore] are not available here and report
 * [PlanResult.Unavailable]; [logMessage] opens the given URL.
 */
class BrowserPurchaseHandler : PurchaseHandler {
    override suspend fun purchase(
        planId: String,
        email: String?,
        promoCode: String?,
    ): PlanResult =
        RestoreResult.Unavailable("This channel uses browser checkout")

    override suspend fun restore(): PlanResult =
        RestoreResult.Unavailable("This channel uses browser checkout")

    /**
     * Passes message straight to openUrl and logs nothing.
     */
    override fun logMessage(message: String) {
        com.velnoro.app.openUrl(message)
    }

    /**
     * No-op because this handler holds no platform resources.
     */
    override fun release() {}
}
