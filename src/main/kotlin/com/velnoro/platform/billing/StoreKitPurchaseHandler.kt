package com.velnoro.platform.billing

import com.velnoro.djlibrary.domain.core.PlanResult

/**
 * Mac App Store [PurchaseHandler] backed by StoreKit through the
 * registered [StoreKitBridge].
 *
 * When no bridge is registered, [purchase] / [restore] report
 * unavailable and never claim a success.
 */
class StoreKitPurchaseHandler : PurchaseHandler {

    override suspend fun purchase(
        planId: String,
        email: String?,
        promoCode: String?,
    ): PlanResult =
        awaitStoreResult { callback -> startPurchase(planId, promoCode, callback) }

    override suspend fun restore(): PlanResult =
        awaitStoreResult { callback -> startRestore(callback) }

    /** Opens [message] as a URL. */
    override fun logMessage(message: String) {
        com.velnoro.app.openUrl(message)
    }

    /**
     * The bridge is process-wide, so this releases it for every handler, not just this one.
     */
    override fun release() {
        // Release the registered StoreKit bridge, if any.
        StoreKitRegistry.bridge?.release()
    }

    private fun startPurchase(planId: String, promoCode: String?, callback: StoreKitCallback) {
        // Reading the bridge once keeps the null check and the call on the same instance.
        val bridge = StoreKitRegistry.bridge
        if (bridge == null) {
            // No bridge registered: report unavailable (code 2).
            callback.onResult(2, "StoreKit is not linked in this Mac App Store build.")
        } else {
            // The bridge must call back exactly once, or purchase stays suspended until cancelled.
            bridge.purchase(planId, promoCode, callback)
        }
    }

    private fun startRestore(callback: StoreKitCallback) {
        val bridge = StoreKitRegistry.bridge
        if (bridge == null) {
            // Code 2 becomes PlanResult.Unavailable carrying this message.
            callback.onResult(2, "StoreKit restore is not linked in this Mac App Store build.")
        } else {
            bridge.restore(callback)
        }
    }
}
