package com.velnoro.p3.platform.tidal.models

/** DRM protection info. */
data class TidalDrmData(
    val drmSystem: String?,
    val licenseUrl: String?,
    val certificateUrl: String?,
    val initData: List<String>?,
)
