package com.velnoro.platform.billing

import com.velnoro.djlibrary.domain.core.PlanResult

/**
 * Port for channel-specific purchase handling.
 *
 * [createPurchaseHandler] selects the concrete adapter per distribution channel:
 * - **Mac App Store** ([StoreKitPurchaseHandler]) — StoreKit behind the
 *   [StoreKitBridge] SPI; unavailable while no bridge is registered.
 * - **Any other channel** ([BrowserPurchaseHandler]) — browser checkout.
 */
interface PurchaseHandler {

    /**
     * Start a purchase of [planId] and suspend until the platform
     * reports a [PlanResult].
     */
    suspend fun purchase(
        planId: String,
        email: String?,
        promoCode: String?,
    ): PlanResult

    /** Opens [message] as a URL. */
    fun logMessage(message: String)

    /** Restore previous purchases, if applicable. */
    suspend fun restore(): PlanResult

    /**
     * Release any platform resources.
     */
    fun release()
}
