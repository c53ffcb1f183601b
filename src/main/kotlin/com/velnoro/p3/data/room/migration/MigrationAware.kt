package com.velnoro.p3.data.room.migration

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart

/** A [ReadMode] flow that always reads [ReadMode.Current]. */
internal fun alwaysCurrentReadMode(): StateFlow<ReadMode> = MutableStateFlow(ReadMode.Current)

/**
 * Follows [mode]: legacy mode reads from [legacy], current mode reads from [current].
 * After switching to current mode, the last legacy value is emitted again first.
 */
fun <T> migrationAware(
    mode: StateFlow<ReadMode>,
    legacy: () -> Flow<T>,
    current: () -> Flow<T>,
): Flow<T> = flow {
    // A separate flag is needed because T may be nullable, so null cannot mean nothing was seen.
    // Both variables belong to a single collector.
    var lastEmittedLegacy: T? = null
    var hasLastEmittedLegacy = false

    // flatMapLatest cancels the legacy flow when the mode changes. The flag is never reset, so
    // every later switch to Current replays the latest legacy value.
    mode.flatMapLatest { readMode ->
        when (readMode) {
            ReadMode.Legacy -> legacy().onEach { emitted ->
                lastEmittedLegacy = emitted
                hasLastEmittedLegacy = true
            }
            ReadMode.Current -> if (hasLastEmittedLegacy) {
                // Re-emit the last legacy value before the current flow's own values.
                current().onStart {
                    if (hasLastEmittedLegacy) emit(lastEmittedLegacy as T)
                }
            } else {
                current()
            }
        }
    }.collect { value -> emit(value) }
}
