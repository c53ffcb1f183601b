package com.velnoro.catalog.platform.mock

import com.velnoro.platform.auth.OAuthGrantProvider
import com.velnoro.app.platform.features.AppFlavor
import kotlin.time.Clock

public object MockAuthProviderFactory {
  /**
   * Resolves the mock [OAuthGrantProvider] for a build flavor.
   *
   * Release gets `null`; debug gets a fresh [MockAuthProvider] bound to the toggle
   * returned by [mockToggle]. The toggle provider is invoked only on the debug path.
   */
  public fun createAuthProvider(
    flavor: AppFlavor,
    mockToggle: () -> MockToggle,
    clock: Clock,
  ): OAuthGrantProvider? = when (flavor) {
    // Release never invokes mockToggle, so no toggle is built on that path.
    AppFlavor.RELEASE -> null
    // Every call returns a new provider bound to whatever mockToggle returns.
    AppFlavor.DEBUG -> MockAuthProvider(mockToggle(), clock)
  }
}
