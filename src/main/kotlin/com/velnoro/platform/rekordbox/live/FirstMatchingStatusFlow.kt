/*
 * Suspends until the coordinator's statuses show the source completed with an event unlike the
 * given one, returning that map.
 */
package com.velnoro.platform.rekordbox.live

import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.p3.platform.sync.SyncEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

internal class FirstMatchingStatusFlow(
  private val sync2: RekordboxLiveSync2,
  private val source: Source,
  private val state: SyncEvent,
): suspend (CoroutineScope) -> Map<Source, SyncEvent> {
  /**
   * Throws NoSuchElementException if the status flow ends first.
   */
  override suspend operator fun invoke(scope: CoroutineScope): Map<Source, SyncEvent> =
    sync2.syncCoordinator.statuses().first(SourceDifferentStatePredicate(source, state))
}
