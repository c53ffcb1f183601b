/*
 * Serializable request body reporting a device's optional name, its platform and its capabilities.
 */
package com.velnoro.platform.bandcampdownloads

import kotlinx.serialization.Serializable

@Serializable
data class ReportDeviceRequest(
    val name: String?,
    val platform: String,
    val capabilities: DeviceCapabilitiesDto,
)
