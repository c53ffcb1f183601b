package com.velnoro.p3.api.playon

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Play-on status body: the current track (if any), whether it is playing and how
 * many items are up next.
 */
@Serializable
@SerialName("status")
data class PlayOnStatus(
  val title: String? = null,
  val artist: String? = null,
  val playing: Boolean = false,
  val upNext: Int = 0,
  /** True when there is nothing to play. */
  val nothingToPlay: Boolean = false,
) : PlayOnBody
