package com.velnoro.platform.billing

/**
 * Completion callback for a [StoreKitBridge] operation.
 */
interface StoreKitCallback {
    /**
     * Called once per operation.
     *
     * [result] is 0 = completed, 1 = cancelled, any other value =
     * unavailable. [message] carries the detail text.
     */
    fun onResult(
        result: Int,
        message: String?,
    )
}
