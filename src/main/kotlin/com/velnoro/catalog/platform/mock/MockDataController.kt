/*
 * Runs each fake-data mutation on the injected scope and reports its progress and outcome through
 * one status flow. Each action sets an in-progress message at once, then launches a coroutine that
 * calls the repository and replaces that message with a success line or, if anything is thrown,
 * logs it and shows the error message. All actions write the same flow, so when two overlap, the
 * one that finishes last sets the final status. The mock toggle reads and writes the preferences
 * directly.
 */
package com.velnoro.catalog.platform.mock

import com.velnoro.p3.logging.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Drives the "Mock data" tooling: the network-layer fake toggle, and mutations of
 * the fake platform data (remote changes, the stress library, reset) followed by a
 * manual Sync.
 *
 * The screen only renders [status] and forwards user actions here.
 */
public class MockDataController(
    private val preferences: MockPlatformPreferences,
    private val repository: MockPlatformRepository,
    private val scope: CoroutineScope,
    private val logger: Logger,
) {
    /**
     * Taken straight from the preferences, so changes made through setMockEnabled appear here
     * without the controller keeping its own copy.
     */
    public val mockEnabledFlow: StateFlow<Boolean> = preferences.enabledFlow

    /**
     * Asks the preferences on every read instead of using the flow's current value.
     */
    public val isMockEnabled: Boolean get() = preferences.isEnabled()

    private val statusFlow = MutableStateFlow<String?>(null)

    /** Human-readable result of the last tooling action, or null if none yet. */
    public val status: StateFlow<String?> = statusFlow.asStateFlow()

    public fun setMockEnabled(enabled: Boolean): Unit = preferences.setEnabled(enabled)

    public fun changePlaylists(): Unit {
        // Set before launching so the screen shows progress at once, before the coroutine runs.
        statusFlow.value = "Changing the fake playlists…"
        scope.launch {
            try {
                val lines = repository.updateState { state, now -> state.simulateRemoteChanges(now) }
                // Puts each repository line on its own row and adds the Sync prompt as the last
                // row, so two lines give a three-row status.
                statusFlow.value = (lines + "Sync to pull them in.").joinToString("\n")
            } catch (throwable: Throwable) {
                logger.errorWithThrowable("MockPlatforms", throwable) {
                    "Simulating remote changes failed"
                }
                statusFlow.value = "Couldn't change the fake playlists: ${throwable.message}"
            }
        }
    }

    public fun loadStressLibrary(): Unit {
        statusFlow.value = "Loading the stress library…"
        scope.launch {
            try {
                repository.enableStress()
                statusFlow.value = "Stress library loaded (about 10,000 tracks). Sync to pull it in."
            } catch (throwable: Throwable) {
                logger.errorWithThrowable("MockPlatforms", throwable) {
                    "Loading the stress library failed"
                }
                statusFlow.value = "Couldn't load the stress library: ${throwable.message}"
            }
        }
    }

    public fun resetFakeData(): Unit {
        statusFlow.value = "Resetting the fake data…"
        scope.launch {
            try {
                repository.reset()
                statusFlow.value = "Fake data reset. Sync to pull it in."
            } catch (throwable: Throwable) {
                logger.errorWithThrowable("MockPlatforms", throwable) {
                    "Resetting mock platform data failed"
                }
                statusFlow.value = "Couldn't reset the fake data: ${throwable.message}"
            }
        }
    }

    private companion object
}
