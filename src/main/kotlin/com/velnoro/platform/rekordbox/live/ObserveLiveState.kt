/*
 * Combines the live-write flag with status messages and writes each latest pair into the UI state,
 * suspending while collecting.
 */
package com.velnoro.platform.rekordbox.live

import com.velnoro.app.platform.features.DevOptionsFlagStateSource
import kotlinx.coroutines.flow.combine

internal suspend fun RekordboxLiveSync2.observeLiveState(
    flagSource: DevOptionsFlagStateSource,
) {
    flagSource.liveWriteEnabled()
        .combine(statusSource.statusMessages(), ::enabledState)
        .collect { updateState(it) }
}
