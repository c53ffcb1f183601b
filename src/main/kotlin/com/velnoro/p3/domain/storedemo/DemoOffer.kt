/*
 * Result of resolveOffer: either a price in cents, or no offer.
 */
package com.velnoro.p3.domain.storedemo

internal sealed interface DemoOffer {
    data class Available(val priceCents: Int) : DemoOffer
    data object NotAvailable : DemoOffer
}
