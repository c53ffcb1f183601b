package com.velnoro.p3.domain.storedemo

/**
 * A store of the demo mode's pretend shop. [availabilityPercent] of source URLs get an offer, at a
 * price from [priceLadderCents]. No real store is contacted and no money moves.
 */
enum class DemoStore(val availabilityPercent: Int, val priceLadderCents: List<Int>) {
    Bandcamp(availabilityPercent = 80, priceLadderCents = listOf(100, 129, 149, 199)),
}
