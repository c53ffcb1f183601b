/*
 * Wires the Bandcamp and Subsonic platform services into a Koin module, each as a singleton that
 * is built on first lookup and then reused. Constructor arguments come from the container through
 * get(), matched by type, except the rate limiter, which is fetched by its qualifier.
 */
package com.velnoro.p3.di

import com.velnoro.app.domain.sync.SyncBackend
import com.velnoro.network.RetryPolicy
import com.velnoro.p3.platform.BandcampApiClient
import com.velnoro.music.platform.BandcampFullAccessManager
import com.velnoro.music.platform.BandcampReleaseImporter
import com.velnoro.music.platform.BandcampSyncer
import com.velnoro.music.platform.FullAccessChecker
import com.velnoro.music.platform.KtorTextClient
import com.velnoro.music.platform.RateLimiter
import com.velnoro.music.platform.BandcampTrackMapper
import com.velnoro.music.platform.TextFetcher
import com.velnoro.p3.platform.subsonic.SubsonicClient
import kotlin.time.Duration.Companion.milliseconds
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

object AppModule2 {
    val appModule: Module = module {

        // Rate limiter shared by the Bandcamp clients, looked up by its qualifier.
        single(named("BandcampRateLimiter")) {
            // Both qualified lookups below receive this same instance, so the API client and the
            // full-access manager share one spacing.
            RateLimiter(minInterval = 501.milliseconds)
        }

        single<BandcampReleaseImporter> {
            // The four positional get() calls resolve by parameter type, and a missing binding
            // fails when this singleton is first built.
            BandcampReleaseImporter(get(), get(), get(), get())
        }
        single<BandcampSyncer> {
            BandcampSyncer(
                bandcampSource = get(),
                releaseImporter = get(),
                fullAccess = get(),
                preferences = get(),
                trackRepository = get(),
                sourceRepository = get(),
            )
        } bind SyncBackend::class

        single<FullAccessChecker> { FullAccessChecker(get(), profileApi = get()) }

        single<TextFetcher> { KtorTextClient(get(), RetryPolicy()) }

        single<BandcampApiClient> {
            BandcampApiClient(
                http = get(),
                json = get(),
                dispatcher = get(named("BandcampRateLimiter")),
            )
        }

        single<BandcampTrackMapper> { BandcampTrackMapper() }

        // Subsonic backend.
        single<SubsonicClient> {
            SubsonicClient(client = get(), json = get())
        }

        single<BandcampFullAccessManager> {
            BandcampFullAccessManager(get(),
            get(),
            get(),
            get(named("BandcampRateLimiter")),
            kotlin.random.Random.Default,
            true,
            get()
                )
        }

    }
}
