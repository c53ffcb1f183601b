/*
 * Builds the OpenSubsonic and Funkwhale services as Koin singletons, resolving each constructor
 * dependency with get(). Several services take the same flag values from
 * DevOptionsFlagStateSource. The host tracker and BrandSyncer share the scope registered as
 * "AppScope". OpenSubsonicSourcesFlow narrows the repository's OpenSubsonic-typed sources to the
 * Source.OpenSubsonic subtype that BrandSyncer consumes.
 */
package com.velnoro.p3.di

import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceInfo
import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.streaming.domain.playback.TrackPlayer
import com.velnoro.app.domain.sync.BackgroundSyncService
import com.velnoro.app.platform.features.DevOptionsFlagStateSource
import com.velnoro.music.platform.opensubsonic.BrandSyncer
import com.velnoro.music.platform.opensubsonic.FunkwhaleApi
import com.velnoro.music.platform.opensubsonic.FunkwhaleOAuth
import com.velnoro.music.platform.opensubsonic.OpenSubsonicAccountStore
import com.velnoro.music.platform.opensubsonic.OpenSubsonicCache
import com.velnoro.music.platform.opensubsonic.OpenSubsonicConnector
import com.velnoro.music.platform.opensubsonic.OpenSubsonicHostTracker
import com.velnoro.music.platform.opensubsonic.OpenSubsonicSearch
import com.velnoro.music.platform.opensubsonic.OpenSubsonicStreamResolver
import kotlin.random.Random
import kotlin.time.Clock
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Koin bindings for the OpenSubsonic platform services.
 */
val openSubsonicModule: Module = module {

    single {
        FunkwhaleApi(httpClient = get(), json = get())
    }

    single {
        // The clock is passed explicitly as the real system clock rather than resolved from the
        // graph.
        FunkwhaleOAuth(httpClient = get(), json = get(), clock = Clock.System)
    }

    single { OpenSubsonicCache() }

    single {
        OpenSubsonicAccountStore(
            preferences = get<PreferencesRepository>(),
            json = get(),
            logger = get(),
        )
    }

    single {
        // Random is the default shared generator, passed directly; every other argument is
        // resolved by type.
        OpenSubsonicConnector(
            subsonicApi = get(),
            bandcampApi = get(),
            accountStore = get(),
            sourceRepository = get(),
            bandcampAuth = get(),
            funkwhaleOAuth = get(),
            random = Random,
            logger = get(),
        )
    }

    // The mirror and Funkwhale flags come from the dev options flag source.
    single {
        val flags = get<DevOptionsFlagStateSource>()
        // The flag source is resolved once, when this singleton is built; its two properties
        // become openSubsonicEnabled and bandcampEnabled respectively.
        OpenSubsonicStreamResolver(
            accounts = get(),
            client = get(),
            playReporter = get(),
            openSubsonicEnabled = flags.sonicCollectionEnabled,
            bandcampEnabled = flags.bandcampSubsonicCollectionEnabled,
            logger = get(),
        )
    }

    single {
        // Arguments are positional, so their order must match the constructor; unlike the
        // resolver, search receives only sonicCollectionEnabled.
        OpenSubsonicSearch(
            get<OpenSubsonicAccountStore>(),
            get<SourceRepository>(),
            get(),
            get<DevOptionsFlagStateSource>().sonicCollectionEnabled,
            get(),
        )
    }

    single {
        // Receives the sync service's syncStates, the player's uiState, the OpenSubsonic flag and
        // the AppScope scope, also positionally.
        OpenSubsonicHostTracker(
            get<BackgroundSyncService>().syncStates,
            get<TrackPlayer>().uiState,
            get<DevOptionsFlagStateSource>().sonicCollectionEnabled,
            get(named("AppScope")),
        )
    }

    // Instantiated eagerly when Koin starts.
    single(createdAtStart = true) {
        // sources is a lambda, so each call builds a fresh wrapper over observeByType, while
        // accounts is read once from the store here.
        BrandSyncer(
            sources = { OpenSubsonicSourcesFlow(get<SourceRepository>().observeByType(SourceType.OpenSubsonic)) },
            accounts = get<OpenSubsonicAccountStore>().accounts,
            scope = get(named("AppScope")),
        )
    }

}

/** repo.observeByType(OpenSubsonic) -> Source.OpenSubsonic projection. */
private class OpenSubsonicSourcesFlow(
    private val flow: Flow<List<SourceInfo>>,
) : Flow<List<Source.OpenSubsonic>> {
    /**
     * Nothing runs until collect is called; each collection subscribes upstream and routes every
     * emission through the nested collector.
     */
    override suspend fun collect(
        collector: FlowCollector<List<Source.OpenSubsonic>>,
    ) = flow.collect(OpenSubsonicSourcesCollector(collector))

    private class OpenSubsonicSourcesCollector(
        private val collector: FlowCollector<List<Source.OpenSubsonic>>,
    ) : FlowCollector<List<SourceInfo>> {
        override suspend fun emit(value: List<SourceInfo>) {
            // The safe cast drops non-OpenSubsonic entries, so [OpenSubsonic A, other B] emits
            // [A], and a list with no matches still emits an empty list.
            collector.emit(value.mapNotNull { it.source as? Source.OpenSubsonic })
        }
    }
}
