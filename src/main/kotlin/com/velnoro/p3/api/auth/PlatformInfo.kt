/*
 * Serializable record holding an OS name and version, app version and locale.
 */
package com.velnoro.p3.api.auth

import kotlinx.serialization.Serializable

@Serializable
data class PlatformInfo(
    val os: String,
    val osVersion: String,
    val appVersion: String,
    val locale: String,
)
