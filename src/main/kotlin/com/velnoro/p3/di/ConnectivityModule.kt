/*
 * Koin module that registers a single ConnectivityState built from one NetworkMonitor's change
 * stream and check function, running in the "AppScope" coroutine scope.
 */
package com.velnoro.p3.di

import com.velnoro.p3.platform.connectivity.ConnectivityState
import com.velnoro.p3.platform.connectivity.NetworkMonitor
import kotlinx.coroutines.CoroutineScope
import org.koin.core.qualifier.named
import org.koin.dsl.module

val connectivityModule = module {
  single<ConnectivityState> {
    // Built inside the single block, so each container creates only one monitor.
    val monitor = NetworkMonitor()
    ConnectivityState(
      changes = monitor.observe(),
      checkNow = monitor::checkConnected,
      scope = get<CoroutineScope>(named("AppScope"))
    )
  }
}
