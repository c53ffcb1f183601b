/*
 * Wrapper for claimed guest collections; an absent collections key decodes as an empty list.
 */
package com.velnoro.p3.api.guest

import kotlinx.serialization.Serializable

@Serializable
data class ClaimedGuestCollectionsResponse(
    val collections: List<ClaimedGuestCollection> = emptyList(),
)
