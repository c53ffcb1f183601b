/*
 * Holds the current PlayOn device in one mutable state flow, null at start.
 */
package com.velnoro.p3.platform.playon

import com.velnoro.p3.api.playon.PlayOnDeviceDto
import kotlinx.coroutines.flow.MutableStateFlow

class DeviceStateHolder {
    val deviceState: MutableStateFlow<PlayOnDeviceDto?> = MutableStateFlow(null)
}
