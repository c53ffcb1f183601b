/*
 * Carries the optional source name, playlist, hidden-scope flag and focused instance group that
 * scope a track action.
 */
package com.velnoro.p3.domain.library

import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TrackInstance

data class TrackLibraryActionContext(
    val scopeSourceName: String? = null,
    val scopePlaylist: Tag? = null,
    val isHiddenScope: Boolean = false,
    val focusedInstanceGroup: TrackInstance? = null,
)
