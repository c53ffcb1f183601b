package com.velnoro.platform.rekordbox.live

import com.velnoro.djlibrary.domain.core.TagSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.selects.select

internal class AwaitOrJoinLambda(
  private val sync2: RekordboxLiveSync2,
  private val source: TagSource,
  private val job: Job,
) : suspend (CoroutineScope) -> Boolean {
  // Races the result for the source against the job finishing; the pending lookup is cancelled afterwards.
  override suspend operator fun invoke(scope: CoroutineScope): Boolean {
    val deferred = scope.async(start = CoroutineStart.UNDISPATCHED) { sync2.awaitTagSource(source) }
    val result = select<Boolean> {
      deferred.onAwait { it }
      // The job finishing first counts as false.
      job.onJoin { false }
    }
    deferred.cancel()
    return result
  }
}
