/*
 * Registers the SoundCloud singletons with Koin: a named rate limiter, a SoundcloudSource built on
 * a retrying HTTP client and that limiter, a SoundCloudAuth client with a flavor-dependent grant
 * provider and a connection listener, and the library sync, which is also exposed as a
 * SyncBackend. Koin creates each single lazily on first request, so declaration order does not
 * matter, but every get() here needs a matching definition in the loaded modules.
 */
package com.velnoro.p3.di

import com.velnoro.app.platform.features.currentFlavor
import com.velnoro.catalog.platform.mock.MockAuthProviderFactory
import com.velnoro.catalog.platform.mock.MockToggle
import com.velnoro.app.domain.sync.SyncBackend
import com.velnoro.p3.domain.sync.connect.SourceConnectionGuard
import com.velnoro.music.platform.RateLimiter
import com.velnoro.network.RetryingHttpClient
import com.velnoro.p3.platform.soundcloud.SoundcloudSource
import com.velnoro.p3.platform.soundcloud.auth.SoundCloudAuth
import com.velnoro.p3.platform.soundcloud.sync.SoundcloudLibrarySync

import io.ktor.client.HttpClient

import kotlin.time.Clock
import kotlin.time.Duration.Companion.milliseconds

import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.bind
import org.koin.dsl.module

object SoundcloudModule {

    val module: Module = module {
        registerDefinitions()
    }

    private fun Module.registerDefinitions() {
        addSoundcloudDefinitions()
    }

    /**
     * The limiter is registered under this string qualifier but fetched elsewhere with a separate
     * named("SoundcloudRateLimiter") call, so the two strings must stay identical or resolution
     * fails.
     */
    private fun Module.addSoundcloudDefinitions() {
        // Named qualifier for our SoundCloud-specific RateLimiter
        val SoundcloudRateLimiterQualifier = named("SoundcloudRateLimiter")

        // Create the rate limiter as a named singleton
        single<RateLimiter>(SoundcloudRateLimiterQualifier) { createRateLimitConfig() }

        // SoundcloudSource using the retrying client and the named rate limiter
        single<SoundcloudSource> { (createSoundcloudRateLimiter()) }

        // SoundCloud client
        single { createSoundcloudClient() }

        // Sync backend for SoundCloud
        single<SoundcloudLibrarySync> { createSoundcloudSync() }.bind<SyncBackend>()
    }

    /**
     * Builds the limiter with a 300 ms minimum interval; as a single, one instance is shared by
     * everything resolving this qualifier.
     */
    private fun Scope.createRateLimitConfig(): RateLimiter = RateLimiter(
        minInterval = 300.milliseconds
    )

    // Create a source with the retrying HTTP client
    private fun Scope.createSoundcloudRateLimiter(): SoundcloudSource = SoundcloudSource(
        apiClient = get<RetryingHttpClient>(fetchQualifier),
        auth = get(),
        authRunner = get(named("SoundcloudRateLimiter")),
        repository = get(),
    )

    private fun Scope.getMockGateway() = get<MockToggle>()

    private fun Scope.createSoundcloudClient(): SoundCloudAuth {
        val httpClient = get<HttpClient>(httpClientQualifier)
        val client = SoundCloudAuth(httpClient, get(), get())

        // mockToggle is passed as a lambda, so MockToggle is looked up only when the provider
        // calls it, not while the client is built.
        val provider = MockAuthProviderFactory.createAuthProvider(
            flavor = currentFlavor(),
            mockToggle = { getMockGateway() },
            clock = Clock.System
        )

        // Both properties are set before returning, so anyone resolving SoundCloudAuth gets it
        // already wired.
        client.grantProvider = provider
        client.connectionListener = get<SourceConnectionGuard>()
        return client
    }

    // Create sync backend for SoundCloud
    private fun Scope.createSoundcloudSync(): SoundcloudLibrarySync = SoundcloudLibrarySync(
        repository = get(),
        snapshotStore = get(),
        api = get(),
        addedAtStore = get(),
    )
}
