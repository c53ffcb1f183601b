/*
 * Serializable envelope whose only field is a list of DeviceDto entries.
 */
package com.velnoro.platform.bandcampdownloads

import kotlinx.serialization.Serializable

@Serializable
internal data class DevicesResponse(
    val devices: List<DeviceDto>,
)
