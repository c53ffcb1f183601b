/*
 * Pairs a received PlayOn body with the sender string it came from.
 */
package com.velnoro.p3.platform.playon

import com.velnoro.p3.api.playon.PlayOnBody

data class PlayOnIncoming(
    val from: String,
    val body: PlayOnBody,
)
