package com.velnoro.platform.billing

/** Returns the [PurchaseHandler] for the resolved distribution channel. */
fun currentPurchaseHandler(): PurchaseHandler =
    createPurchaseHandler(resolveDistributionChannel())
