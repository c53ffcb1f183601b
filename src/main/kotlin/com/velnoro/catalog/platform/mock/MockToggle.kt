package com.velnoro.catalog.platform.mock

import com.russhwolf.settings.Settings
import com.velnoro.app.platform.features.AppFlavor
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

public class MockToggle(
  private val settings: Settings,
  flavor: AppFlavor,
) {
  public val debugFlavor: Boolean = flavor == AppFlavor.DEBUG

  /**
   * Release always starts false, whatever value is stored under the key.
   */
  private val enabledState = MutableStateFlow(
    debugFlavor && settings.getBoolean(MOCK_PLATFORMS_ENABLED_KEY, false),
  )

  public val enabledFlow: StateFlow<Boolean> = enabledState.asStateFlow()

  /** Reads the stored value on every call; false in release whatever is stored. */
  public fun isEnabled(): Boolean = debugFlavor && settings.getBoolean(MOCK_PLATFORMS_ENABLED_KEY, false)

  public fun setEnabled(enabled: Boolean) {
    // Release ignores writes, so enabledFlow never turns true there.
    if (!debugFlavor) return
    enabledState.value = enabled
    // The flow updates before the value is stored.
    settings.putBoolean(MOCK_PLATFORMS_ENABLED_KEY, enabled)
  }

  private companion object {
    private const val MOCK_PLATFORMS_ENABLED_KEY: String = "debug.mockPlatforms.enabled"
  }
}

/** The name the mock data tooling gives the toggle. */
public typealias MockPlatformPreferences = MockToggle
