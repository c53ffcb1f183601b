/*
 * Serializable request body for anonymous authentication, carrying just the device fingerprint.
 */
package com.velnoro.p3.api.auth

import kotlinx.serialization.Serializable

@Serializable
data class AnonymousAuthRequest(val deviceFingerprint: DeviceFingerprint)
