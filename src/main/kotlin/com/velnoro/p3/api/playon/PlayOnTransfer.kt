package com.velnoro.p3.api.playon

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Play-on body of kind `transfer`: [tracks] starting at [index], at [positionMs].
 * [reportTo] is optional.
 */
@Serializable
@SerialName("transfer")
data class PlayOnTransfer(
    val label: String,
    val tracks: List<PlayOnTrack>,
    val index: Int,
    val positionMs: Long = 0L,
    val reportTo: String? = null,
) : PlayOnBody
