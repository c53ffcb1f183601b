package com.velnoro.p3.domain.storedemo

import kotlin.text.padStart

/**
 * Turns a source URL into an offer on one of the [DemoStore]s. The same
 * store and URL always give the same offer.
 */
internal fun resolveOffer(store: DemoStore, sourceUrl: String): DemoOffer {
    val hash = stableHash("${store.name}:$sourceUrl")
    if (hash % 100 >= store.availabilityPercent) return DemoOffer.NotAvailable
    // Digits above the last two pick the price, and an empty ladder throws ArithmeticException.
    val price = store.priceLadderCents[(hash / 100) % store.priceLadderCents.size]
    return DemoOffer.Available(priceCents = price)
}

/** FNV-1a, masked to a non-negative Int. */
internal fun stableHash(value: String): Int {
    var hash = 0x811c9dc5.toInt()
    for (ch in value) hash = (hash xor ch.code) * 0x01000193
    // Clearing the sign bit keeps the modulo results non-negative.
    return hash and Int.MAX_VALUE
}

internal fun formatPrice(cents: Int): String {
    val euros = cents / 100
    val remainder = cents % 100
    // 1205 cents gives €12.05.
    return "€$euros.${remainder.toString().padStart(2, '0')}"
}
