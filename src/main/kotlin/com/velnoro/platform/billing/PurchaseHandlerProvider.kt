package com.velnoro.platform.billing

object PurchaseHandlerProvider {
    /** Returns the [PurchaseHandler] for the resolved distribution channel. */
    fun currentHandler(): PurchaseHandler =
        createPurchaseHandler(DistributionChannelResolver.resolve())
}
