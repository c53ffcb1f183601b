/*
 * Wraps one track manifest resource under a required data key, which has no default, for kotlinx
 * serialization.
 */
package com.velnoro.p3.platform.tidal.models

import kotlinx.serialization.Serializable

@Serializable
data class TidalTrackManifestDocument(val data: TidalTrackManifestResource)
