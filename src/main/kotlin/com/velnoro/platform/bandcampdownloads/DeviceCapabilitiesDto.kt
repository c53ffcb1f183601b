/*
 * Serializable device feature flags; a field missing from the input decodes as false.
 */
package com.velnoro.platform.bandcampdownloads

import kotlinx.serialization.Serializable

@Serializable
data class DeviceCapabilitiesDto(
    val downloads: Boolean = false,
    val bandcamp: Boolean = false
)
