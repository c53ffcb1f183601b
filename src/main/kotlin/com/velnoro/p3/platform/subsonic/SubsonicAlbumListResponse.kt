/*
 * Carries the albumList2 field from a response, left null when that field is absent.
 */
package com.velnoro.p3.platform.subsonic

import kotlinx.serialization.Serializable

@Serializable
internal data class SubsonicAlbumListResponse(val albumList2: SubsonicAlbumList? = null)
