package com.velnoro.p3.domain.publicview

import kotlinx.serialization.Serializable

/** One day of a lineup; sets refer to it by [id] (LineupSet.dayId). */
@Serializable
data class LineupDay(
    val id: String,
)
