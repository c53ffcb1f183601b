/*
 * Models a track manifest's attributes for kotlinx serialization; each field defaults to null, so
 * keys missing from the input decode as null.
 */
package com.velnoro.p3.platform.tidal.models

import kotlinx.serialization.Serializable

@Serializable
data class TidalTrackManifestAttributes(
    val uri: String? = null,
    val trackPresentation: String? = null,
    val previewReason: String? = null,
    val formats: List<String>? = null,
    val drmData: TidalDrmDataAttributes? = null
)
