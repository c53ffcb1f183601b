package com.velnoro.platform.billing

/**
 * SPI through which a native StoreKit implementation serves
 * [StoreKitPurchaseHandler]. Registered via [registerStoreKit].
 * Each operation reports exactly one result to its [StoreKitCallback].
 */
interface StoreKitBridge {

    /** Begin the purchase of [planId]. */
    fun purchase(
        planId: String,
        promoCode: String?,
        callback: StoreKitCallback,
    )

    /** Begin a restore of previous purchases. */
    fun restore(callback: StoreKitCallback)

    /** Release StoreKit resources. */
    fun release()
}
