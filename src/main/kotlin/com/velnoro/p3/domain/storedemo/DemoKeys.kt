package com.velnoro.p3.domain.storedemo

internal fun trackKey(sourceUrl: String): String = "track:$sourceUrl"
internal fun releaseKey(upc: String): String = "release:$upc"

internal fun demoPriceBandFor(labelId: String): DemoPriceBand {
    val hash = stableHash("label:$labelId")
    // hash is non-negative, so count is 3 to 10.
    val count = 3 + (hash % 8)
    // For count 3 the sum is 387 cents, three quarters is 290, and the bundle is 299.
    val unitCents = 129
    // Three quarters of the summed unit price, rounded up to a price ending in 49 or 99 cents.
    val bundleCents = (count * unitCents * 75 / 100 / 50 + 1) * 50 - 1
    return DemoPriceBand(count, bundleCents, unitCents)
}
