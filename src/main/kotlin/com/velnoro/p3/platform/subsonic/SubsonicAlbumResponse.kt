/*
 * Carries a single album from a response, left null when the album field is absent.
 */
package com.velnoro.p3.platform.subsonic

import kotlinx.serialization.Serializable

@Serializable
internal data class SubsonicAlbumResponse(val album: SubsonicAlbum? = null)
