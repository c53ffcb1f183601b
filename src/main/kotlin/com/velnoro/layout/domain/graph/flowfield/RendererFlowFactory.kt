package com.velnoro.layout.domain.graph.flowfield

import kotlin.time.Duration
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine

/**
 * While throttled, only the first value is emitted. When throttling ends,
 * the latest value is emitted after [throttlePeriod]; a newer value cancels
 * that wait. Values that arrive while not throttled are emitted right away.
 */
fun throttledRendererFlow(
  input: Flow<FlowFieldRendererData>,
  shouldThrottle: Flow<Boolean>,
  throttlePeriod: Duration,
): Flow<FlowFieldRendererData> = channelFlow {
  var throttling = false
  var leadingSent = false

  // combine emits only once both inputs have a value, then on each change of either.
  combine(input, shouldThrottle) { dto, throttle -> dto to throttle }
    .collectLatest { (dto, throttle) ->
      if (throttle) {
        throttling = true
        if (!leadingSent) {
          leadingSent = true
          send(dto)
        }
      } else {
        if (throttling) {
          // collectLatest cancels this wait when a newer pair arrives. That pair waits again,
          // because throttling is still true.
          delay(throttlePeriod)
        }
        throttling = false
        leadingSent = true
        send(dto)
      }
    }
}
