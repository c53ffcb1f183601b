package com.velnoro.p3.domain.storedemo

/** A label's demo offer: [count] tracks for [bundleCents] together or [unitCents] each. */
internal data class DemoPriceBand(
    val count: Int,
    val bundleCents: Int,
    val unitCents: Int,
)
