/*
 * Serializable inbox state: followed items, entries, optional check time in milliseconds, and
 * handle details.
 */
package com.velnoro.p3.api.inbox

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that omits any field still succeeds.
 */
@Serializable
data class InboxSnapshot(
    val follows: List<InboxFollow> = emptyList(),
    val entries: List<InboxEntry> = emptyList(),
    val checkedAtMs: Long? = null,
    val handle: InboxHandle? = null,
    val handleHost: String? = null,
)
