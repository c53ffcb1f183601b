/*
 * Koin module that wires mock platform support: a toggle, a store, an API over that store and a
 * controller as singletons. It also registers qualified HttpClient and RetryingHttpClient
 * definitions that wrap the unqualified ones through clientFor and retryingClientFor, based on the
 * current flavor. The mock API and the mock-aware client are passed as lambdas, so Koin resolves
 * them only when the wrapper invokes those lambdas.
 */
package com.velnoro.p3.di

import com.russhwolf.settings.Settings
import com.velnoro.p3.logging.Logger2
import com.velnoro.network.RetryingHttpClient
import com.velnoro.app.platform.features.currentFlavor
import com.velnoro.catalog.platform.mock.MockDataController
import com.velnoro.catalog.platform.mock.MockPlatformApi
import com.velnoro.catalog.platform.mock.MockPlatformsStore
import com.velnoro.catalog.platform.mock.MockToggle
import com.velnoro.catalog.platform.mock.clientFor
import com.velnoro.catalog.platform.mock.retryingClientFor
import io.ktor.client.HttpClient
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlinx.coroutines.CoroutineScope
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Consumers ask for RetryingHttpClient with this qualifier to get the flavor-dependent client
 * instead of the unqualified one.
 */
val fetchQualifier = named("MockPlatformsAwareFetch")

val httpClientQualifier = named("MockPlatformsAwareHttpClient")

@OptIn(ExperimentalTime::class)
val mockPlatformsModule = module {
  single<MockToggle> {
    MockToggle(settings = get<Settings>(), flavor = currentFlavor())
  }
  single<MockPlatformsStore> {
    MockPlatformsStore(
      settings = get<Settings>(),
      clock = Clock.System,
      logger = get<Logger2>()
    )
  }
  single<MockPlatformApi> {
    MockPlatformApi(store = get<MockPlatformsStore>())
  }
  // HttpClient that resolves the mock platform API lazily
  single<HttpClient>(httpClientQualifier) {
    val loggin = get<HttpClient>()
    clientFor(
      flavor = currentFlavor(),
      client = loggin,
      api = { get<MockPlatformApi>() }
    )
  }
  // RetryingHttpClient that resolves the mock-aware HttpClient lazily
  single<RetryingHttpClient>(fetchQualifier) {
    // The unqualified client is resolved eagerly here, and the qualified HttpClient only through
    // build.
    val real = get<RetryingHttpClient>()
    retryingClientFor(
      flavor = currentFlavor(),
      client = real,
      build = { get<HttpClient>(httpClientQualifier) }
    )
  }

  // Receives the same toggle and store singletons defined above, so all of them share one state.
  single<MockDataController> {
    MockDataController(
      preferences = get<MockToggle>(),
      repository = get<MockPlatformsStore>(),
      scope = get<CoroutineScope>(named("AppScope")),
      logger = get<Logger2>()
    )
  }
}
