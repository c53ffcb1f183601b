/*
 * Keeps one mock platform state in settings as JSON and caches it in memory. Every public call
 * takes the same mutex, then reads through loadState or writes through saveState. Loading prefers
 * the cache, then a freshly built stress state while the stress flag is set, then the stored JSON,
 * and finally a seeded sample state. While stress mode is on, changes live only in the cache.
 */
package com.velnoro.catalog.platform.mock

import com.russhwolf.settings.Settings
import com.velnoro.p3.logging.Logger
import kotlin.time.Clock
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

public class MockPlatformsStore(
  private val settings: Settings,
  private val clock: Clock,
  private val logger: Logger,
) {
  private val json = Json { ignoreUnknownKeys = true }
  /**
   * loadState and saveState do not lock, so only callers already holding this mutex may use them.
   */
  private val mutex = Mutex()
  private var cachedState: MockPlatformsState? = null

  public suspend fun getState(): MockPlatformsState = mutex.withLock {
    loadState()
  }

  /**
   * transform gets the current state and the current epoch millis, and returns the new state plus
   * a result; the new state is saved before the result is returned.
   */
  public suspend fun <T> updateState(
    transform: (MockPlatformsState, Long) -> Pair<MockPlatformsState, T>,
  ): T = mutex.withLock {
    val current = loadState()
    val nowMs = clock.now().toEpochMilliseconds()
    val (updated, result) = transform(current, nowMs)
    saveState(updated)
    result
  }

  public suspend fun reset(): Unit = mutex.withLock {
    // The flag is cleared first so that saveState actually writes the sample state.
    settings.remove(KEY_STRESS)
    saveState(MockPlatformsState.sampleState(clock.now().toEpochMilliseconds()))
  }

  public suspend fun enableStress(): Unit = mutex.withLock {
    // The flag is set before saving, so saveState caches the stress state but leaves the stored
    // JSON untouched.
    settings.putBoolean(KEY_STRESS, true)
    val nowMs = clock.now().toEpochMilliseconds()
    saveState(MockPlatformsState.stressState(nowMs))
  }

  private fun loadState(): MockPlatformsState {
    cachedState?.let { return it }

    if (settings.getBoolean(KEY_STRESS, false)) {
      MockPlatformsState.stressState(clock.now().toEpochMilliseconds()).also {
        cachedState = it
        return it
      }
    }

    val serialized = settings.getStringOrNull(KEY_STATE)
    // Unreadable JSON is logged and treated like a missing value, which falls through to seeding.
    val decoded = serialized?.let { raw ->
      runCatching { json.decodeFromString(MockPlatformsState.serializer(), raw) }.getOrElse { error ->
        logger.warn(TAG) { describeLoadFailure(error) }
        null
      }
    }

    return if (decoded != null) {
      cachedState = decoded
      decoded
    } else {
      MockPlatformsState.sampleState(clock.now().toEpochMilliseconds()).also { seeded ->
        saveState(seeded)
      }
    }
  }

  private fun saveState(state: MockPlatformsState) {
    cachedState = state
    if (settings.getBoolean(KEY_STRESS, false)) return

    settings.putString(KEY_STATE, json.encodeToString(MockPlatformsState.serializer(), state))
  }

  private companion object {
    private const val KEY_STATE = "debug.mockPlatforms.state"
    // Stress mode flag. Persisted so a process restart while stress mode is on rebuilds the
    // stress state instead of loading the stored state.
    private const val KEY_STRESS = "debug.mockPlatforms.stress"
    private const val TAG = "MockPlatforms"

    private fun describeLoadFailure(error: Throwable): String =
      "Stored mock platform data unreadable; starting over: ${error.message}"
  }
}

/** The name the mock data tooling gives the store. */
public typealias MockPlatformRepository = MockPlatformsStore
