package com.velnoro.p3.api.playon

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Relay envelope of type [TYPE], optionally addressed [to] a recipient and marked
 * [from] a sender, carrying a JSON [body].
 */
@Serializable
data class PlayOnRelayMessage(
  val type: String = TYPE,
  val to: String? = null,
  val from: String? = null,
  val body: JsonElement,
) {
  companion object {
    /**
     * Default for [type], so envelopes built without an explicit type carry this value.
     */
    const val TYPE = "play_on"
  }
}
