/*
 * Serializable device record: only deviceId is required, and absent fields decode as null, a
 * default DeviceCapabilitiesDto, or a lastSeenMs of zero.
 */
package com.velnoro.platform.bandcampdownloads

import kotlinx.serialization.Serializable

@Serializable
data class DeviceDto(
  val deviceId: String,
  val name: String? = null,
  val platform: String? = null,
  val capabilities: DeviceCapabilitiesDto = DeviceCapabilitiesDto(),
  val lastSeenMs: Long = 0,
)
