package com.velnoro.platform.rekordbox.live

import com.velnoro.djlibrary.domain.core.TagSource
import com.velnoro.p3.platform.sync.SyncEvent

/**
 * Only InProgress counts; a missing source or any other event gives false.
 */
internal fun Map<TagSource, SyncEvent>.isRunning(source: TagSource): Boolean =
    this[source] is SyncEvent.InProgress
