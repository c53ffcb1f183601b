package com.velnoro.p3.domain.publicview

import kotlinx.serialization.Serializable

/**
 * A logical set a guest watches — somebody's set at a venue/day.
 */
@Serializable
data class LineupSet(
    val id: String,
    /** Display name, as billed on the poster. */
    val billing: String,
    val participants: List<LineupParticipant>,
    val venueId: String,
    val dayId: String,
    /** The event/series inside that venue that night, when known. */
    val eventName: String? = null,
    val start: String? = null,
    val end: String? = null,
    val status: LineupSetStatus = LineupSetStatus.ANNOUNCED,
    val curationTier: CurationTier = CurationTier.CORE,
)
