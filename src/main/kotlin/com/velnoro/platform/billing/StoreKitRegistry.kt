package com.velnoro.platform.billing

/**
 * Process-wide holder for the registered [StoreKitBridge].
 */
internal object StoreKitRegistry {
    /**
     * Null until registerStoreKit runs, and every read sees the latest registration.
     */
    var bridge: StoreKitBridge? = null
}
