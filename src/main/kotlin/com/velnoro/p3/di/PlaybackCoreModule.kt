/*
 * Declares Koin singletons for the playback core: a CrossSourceCombiner that also serves as
 * PlayerCore, an HTTP-based TrackUrlResolver, a cache-backed PlaybackEngine and the TrackPlayer.
 * Koin builds each on first request and reuses that instance afterward.
 */
package com.velnoro.p3.di

import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.streaming.domain.playback.HttpUrlResolver
import com.velnoro.streaming.domain.playback.TrackPlayer
import com.velnoro.streaming.domain.playback.TrackUrlResolver
import com.velnoro.p3.domain.playback.cache.BandcampAudioCache
import com.velnoro.p3.domain.playback.cache.BandcampDownloader
import com.velnoro.p3.domain.playback.cache.CacheDirectories
import com.velnoro.p3.domain.playback.cache.PlaybackEngine
import com.velnoro.p3.domain.playback.core.CrossSourceCombiner
import com.velnoro.p3.domain.playback.core.PlayerCore
import org.koin.dsl.bind
import org.koin.dsl.module

object PlaybackCoreModule {
    val module =
        module {
            // bind registers this one CrossSourceCombiner under PlayerCore as well, so lookups by
            // either type share the same instance.
            single { CrossSourceCombiner() } bind PlayerCore::class
            single<TrackUrlResolver> { HttpUrlResolver() }
            single<PlaybackEngine> {
                val prefs = get<PreferencesRepository>()
                // The size limit and enabled flag are read from PreferencesRepository once, when
                // this single is built, so later preference changes don't reach this instance.
                BandcampAudioCache(
                    CacheDirectories.defaultCacheDir,
                    prefs.getBandcampAudioCacheMaxBytes(),
                    BandcampDownloader(),
                    get(),
                    prefs.isBandcampAudioCacheEnabled(),
                )
            }
            single {
                // Each argument is resolved by type, so each must be registered in a loaded
                // module, or Koin fails when TrackPlayer is first requested.
                TrackPlayer(
                    playerCore = get(),
                    sourceResolver = get(),
                    trackRepository = get(),
                    analytics = get(),
                    logger = get(),
                    lookupCache = get(),
                    platformResolver = get(),
                    subsonicClient = get(),
                )
            }
        }
}
