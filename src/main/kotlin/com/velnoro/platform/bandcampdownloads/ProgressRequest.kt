/*
 * Serializable payload pairing a device ID with an integer progress value; neither field has a
 * default.
 */
package com.velnoro.platform.bandcampdownloads

import kotlinx.serialization.Serializable

@Serializable
internal data class ProgressRequest(val deviceId: String, val progress: Int)
