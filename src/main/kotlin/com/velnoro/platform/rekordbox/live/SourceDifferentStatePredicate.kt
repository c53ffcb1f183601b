/*
 * Matches a status map where the source's event is Completed and not equal to the given state.
 */
package com.velnoro.platform.rekordbox.live

import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.p3.platform.sync.SyncEvent

internal class SourceDifferentStatePredicate(
  private val source: Source,
  private val state: SyncEvent,
) : suspend (Map<Source, SyncEvent>) -> Boolean {
  override suspend operator fun invoke(p1: Map<Source, SyncEvent>): Boolean {
    val current = p1[source]
    // Missing source yields null and fails.
    return current is SyncEvent.Completed && current != state
  }
}
