/*
 * PlayOnBody naming a target device by id, serialized under the name hand_over.
 */
package com.velnoro.p3.api.playon

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("hand_over")
data class PlayOnHandOver(val deviceId: String) : PlayOnBody
