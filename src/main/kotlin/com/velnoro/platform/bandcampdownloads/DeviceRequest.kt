/*
 * Internal serializable payload that holds only a device identifier; decoding fails when deviceId
 * is missing.
 */
package com.velnoro.platform.bandcampdownloads

import kotlinx.serialization.Serializable

@Serializable
internal data class DeviceRequest(val deviceId: String)
