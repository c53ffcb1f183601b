/*
 * Serializable message listing devices; its type field defaults to the TYPE constant.
 */
package com.velnoro.p3.api.playon

import kotlinx.serialization.Serializable

@Serializable
data class PlayOnDevicesMessage(
    val type: String = TYPE,
    val devices: List<PlayOnDeviceDto>,
) {
    companion object {
        const val TYPE = "play_on_devices"
    }
}
