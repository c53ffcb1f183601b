/*
 * Returns true for any sync-state map, whatever it holds.
 */
package com.velnoro.platform.rekordbox.live

import com.velnoro.djlibrary.domain.core.TagSource
import com.velnoro.p3.platform.sync.SyncEvent

internal fun Map<TagSource, SyncEvent>.isAlwaysTrue(): Boolean = true
