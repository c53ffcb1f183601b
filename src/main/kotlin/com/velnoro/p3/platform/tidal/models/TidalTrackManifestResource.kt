/*
 * Serializable model of one track manifest resource, pairing a type and id with its attributes;
 * missing fields decode as null.
 */
package com.velnoro.p3.platform.tidal.models

import kotlinx.serialization.Serializable

@Serializable
data class TidalTrackManifestResource(
    val type: String? = null,
    val id: String? = null,
    val attributes: TidalTrackManifestAttributes? = null,
)
