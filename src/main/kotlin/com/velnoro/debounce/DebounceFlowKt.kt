package com.velnoro.debounce

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration
import kotlin.time.TimeSource
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch

fun <T> Flow<T>.debounce(minDelayMs: Long, maxDelayMs: Long, maxSilence: Duration): Flow<T> =
    channelFlow {
        // These checks run when the flow is collected, not when debounce is called.
        require(minDelayMs >= 0) { "minDelayMs must be >= 0" }
        require(maxDelayMs >= minDelayMs) { "maxDelayMs must be >= minDelayMs" }
        require(!maxSilence.isNegative()) { "maxSilence must be >= 0" }

        val maxSilenceMs = maxSilence.inWholeMilliseconds

        // Conflated: keep only the most recent item
        val channel = Channel<T>(capacity = Channel.CONFLATED)
        val upstreamIsCollecting = AtomicBoolean(false)

        val collectJob = launch {
            collect {
                upstreamIsCollecting.set(true)
                channel.trySend(it)
            }
            // Closing ends the loop below, so the flow completes after upstream does.
            channel.close()
        }

        var isFirst = true
        var currentDelayMs = minDelayMs
        var timeSinceLastOutput = TimeSource.Monotonic.markNow()

        for (value in channel) {
            if (isFirst) {
                // First output, no debouncing
                isFirst = false
                send(value)
                timeSinceLastOutput = TimeSource.Monotonic.markNow()
                continue
            }

            // Sleep, but never longer than what is left of the maximum silence since the last output
            val timeSilent = timeSinceLastOutput.elapsedNow().inWholeMilliseconds
            // With maxSilence 1000 ms, 800 ms since the last output and a 500 ms delay, this
            // sleeps 200 ms.
            val remainingSilent = (maxSilenceMs - timeSilent).coerceAtLeast(0L)
            val sleepTime = minOf(currentDelayMs, remainingSilent)

            // Cleared before sleeping so that, afterwards, the flag shows only whether upstream
            // emitted during this sleep.
            upstreamIsCollecting.set(false)
            delay(sleepTime)

            // If upstream emitted during the sleep, double the delay up to maxDelayMs; otherwise reset it to minDelayMs
            val wasUpstreamBoofing = upstreamIsCollecting.get()
            // With min 100 and max 1000, a steady upstream gives 100, 200, 400, 800, 1000.
            currentDelayMs =
                if (wasUpstreamBoofing) {
                    (currentDelayMs * 2).coerceAtMost(maxDelayMs)
                } else {
                    minDelayMs
                }

            send(value)
            timeSinceLastOutput = TimeSource.Monotonic.markNow()
        }

        collectJob.cancel()
    }
