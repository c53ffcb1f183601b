/*
 * Holds DRM attributes decoded with kotlinx.serialization, and every field becomes null when its
 * key is absent.
 */
package com.velnoro.p3.platform.tidal.models

import kotlinx.serialization.Serializable

@Serializable
data class TidalDrmDataAttributes(
    val drmSystem: String? = null,
    val licenseUrl: String? = null,
    val certificateUrl: String? = null,
    val initData: List<String>? = null,
)
