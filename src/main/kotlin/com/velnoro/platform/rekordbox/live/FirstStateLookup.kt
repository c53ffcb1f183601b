package com.velnoro.platform.rekordbox.live

import com.velnoro.djlibrary.domain.core.TagSource
import com.velnoro.p3.platform.sync.SyncEvent
import kotlinx.coroutines.flow.first

/** Suspends until [source] reports a busy state and returns that state map. */
internal suspend fun RekordboxLiveSync2.firstState(
    source: TagSource,
): Map<TagSource, SyncEvent> = syncService.states
    .first { it.isRunning(source) }
