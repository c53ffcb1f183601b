package com.velnoro.catalog.platform.mock

import com.velnoro.network.RetryingHttpClient
import com.velnoro.app.platform.features.AppFlavor
import io.ktor.client.HttpClient

/**
 * The platform client for a flavour: a DEBUG build serves requests from the mock
 * engine; a RELEASE build hands back the client untouched and [api] is never
 * invoked.
 */
public fun clientFor(
    flavor: AppFlavor,
    client: HttpClient,
    api: () -> MockPlatformApi
): HttpClient = when (flavor) {
    // api stays unevaluated here, so RELEASE never builds a MockPlatformApi.
    AppFlavor.RELEASE -> client
    AppFlavor.DEBUG -> MockClientFactory.withMockEngine(client, api())
}

/**
 * The [RetryingHttpClient] for a flavour: a DEBUG build rebuilds it on the client
 * from [build]; [build] is invoked only on DEBUG.
 */
public fun retryingClientFor(
    flavor: AppFlavor,
    client: RetryingHttpClient,
    build: () -> HttpClient
): RetryingHttpClient = when (flavor) {
    AppFlavor.RELEASE -> client
    // Reuses the existing client's json so serialization settings stay the same.
    AppFlavor.DEBUG -> RetryingHttpClient(build(), client.json)
}
