/*
 * Holds two sides of one comparison, an arrival and a library one.
 */
package com.velnoro.library.domain.inbox

data class InboxCompare(
    val arrival: InboxCompareSide,
    val library: InboxCompareSide,
)
