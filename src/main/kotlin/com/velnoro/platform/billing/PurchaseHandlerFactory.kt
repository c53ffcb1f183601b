package com.velnoro.platform.billing

import com.velnoro.djlibrary.domain.core.PlanResult

import com.velnoro.p3.api.billing.DistributionChannel
import kotlin.coroutines.resume

/**
 * Register the StoreKit implementation. Last registration wins.
 */
fun registerStoreKit(bridge: StoreKitBridge) {
    // Handlers read the bridge on each call, so this also changes handlers created earlier.
    StoreKitRegistry.bridge = bridge
}

/**
 * Mac App Store resolves to [StoreKitPurchaseHandler]; every other
 * channel to [BrowserPurchaseHandler].
 */
fun createPurchaseHandler(channel: DistributionChannel): PurchaseHandler =
    if (channel == DistributionChannel.DESKTOP_MAC_APP_STORE) {
        StoreKitPurchaseHandler()
    } else {
        BrowserPurchaseHandler()
    }

/**
 * Bridges a StoreKit completion callback into a suspended
 * [PlanResult]. Code 0 maps to completed, 1 to cancelled, anything
 * else to [PlanResult.Unavailable].
 */
internal suspend fun awaitStoreResult(startCallback: (StoreKitCallback) -> Unit): PlanResult =
    suspendForResult(startCallback)

private suspend fun suspendForResult(startCallback: (StoreKitCallback) -> Unit): PlanResult =
    kotlinx.coroutines.suspendCancellableCoroutine { cont ->
        val callback =
            object : StoreKitCallback {
                override fun onResult(code: Int, message: String?) {
                    // Drops callbacks after the first result or after cancellation, since a second
                    // resume would throw.
                    if (!cont.isActive) return
                    val result =
                        when (code) {
                            // A null message on success becomes an empty string, while cancel
                            // keeps null.
                            0 -> RestoreResult.Completed(message.orEmpty())
                            1 -> RestoreResult.Cancelled(message)
                            else -> RestoreResult.Unavailable(
                                message ?: "The App Store purchase is unavailable.",
                            )
                        }
                    cont.resume(result)
                }
            }
        // Cancelling the coroutine does not stop the bridge operation already started.
        startCallback(callback)
    }
