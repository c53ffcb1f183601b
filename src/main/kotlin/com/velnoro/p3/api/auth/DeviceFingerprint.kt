/*
 * Serializable payload pairing machine and installation identifiers with nested platform details.
 */
package com.velnoro.p3.api.auth

import kotlinx.serialization.Serializable

@Serializable
data class DeviceFingerprint(
    val machineId: String,
    val installationId: String,
    val platform: PlatformInfo
)
