/*
 * Passes while the source's event is neither Completed nor Failed, including when the source is
 * absent from the map.
 */
package com.velnoro.platform.rekordbox.live

import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.p3.platform.sync.SyncEvent

internal class SourceNotFailedPredicate(
  private val source: Source,
) : suspend (Map<Source, SyncEvent>) -> Boolean {
  override suspend operator fun invoke(p1: Map<Source, SyncEvent>): Boolean {
    val state = p1[source]
    return state !is SyncEvent.Completed && state !is SyncEvent.Failed
  }
}
