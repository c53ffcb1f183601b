/*
 * Carries a track's stream URI, preview flag and reason, optional DRM data and access token.
 */
package com.velnoro.p3.platform.tidal.models

data class TidalTrackManifest(
    val uri: String,
    val isPreview: Boolean,
    val previewReason: String?,
    val drm: TidalDrmData?,
    val accessToken: String,
)
