/*
 * Serializable lineup snapshot that groups days, venues and sets under one id, name and time zone.
 */
package com.velnoro.p3.domain.publicview

import kotlinx.serialization.Serializable

@Serializable
data class SnapshotLineup(
    val id: String,
    val name: String,
    val timeZone: String,
    val days: List<LineupDay>,
    val venues: List<SnapshotVenue>,
    val sets: List<SnapshotSet>,
)
