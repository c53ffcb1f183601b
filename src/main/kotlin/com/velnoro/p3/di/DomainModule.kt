package com.velnoro.p3.di

import com.velnoro.p3.analytics.AppLifecycleTracker
import com.velnoro.app.data.preferences.PreferencesDao
import com.velnoro.p3.domain.billing.SupporterReturnController
import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.TopicObserver
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.p3.domain.deeplink.DeepLinkRouter
import com.velnoro.p3.domain.guestcollection.BillingCodeHolder
import com.velnoro.domain.sharedplaylist.SharedPlaylistCoordinator
import com.velnoro.domain.sharedplaylist.SharedPlaylistState
import com.velnoro.domain.sharedplaylist.SharedPlaylistStore
import com.velnoro.domain.sharedplaylist.SharedPlaylistSyncer
import com.velnoro.domain.sharedplaylist.SharedTrackMaterializer
import com.velnoro.p3.logging.Logger2
import com.velnoro.platform.auth.AuthEventSource
import com.velnoro.platform.auth.AuthStateService
import com.velnoro.platform.auth.EntitlementManager
import com.velnoro.app.platform.features.DevOptionsFlagStateSource
import com.velnoro.p3.platform.sharedplaylist.SharedPlaylistClient
import com.velnoro.platform.tangle.EnvironmentManager
import com.velnoro.platform.tangle.UserSessionAuthTokenProvider
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Domain-level dependencies.
 */
private val domainModule = module {
    /**
     * SharedPlaylistState - single shared state holder for shared playlists.
     */
    single<SharedPlaylistState> {
         // Registered as a single, so DeepLinkRouter and SharedPlaylistCoordinator receive the
         // same in-memory instance.
         SharedPlaylistState()
    }

    // Single definitions resolve lazily on first get, so their order here need not follow the
    // dependency graph.
    registerDomainDefinitions(this)

}

/**
 * Returns the same module instance on every call. It is built once, when this file's top-level
 * values are initialized.
 */
fun getDomainModule(): Module = domainModule

/**
 * Called with the same module as both receiver and argument. All registrations go through the
 * argument.
 */
private fun Module.registerDomainDefinitions(module: Module) {


    /**
     * DeepLinkRouter - handles deep links.
     * Depends on:
     * - SharedPlaylistState -> shared playlist state
     * - BillingCodeHolder -> holds billing codes
     * - SupporterReturnController -> supporter return handling
     */
    module.single<DeepLinkRouter> {

         // playlistStore is given the in-memory SharedPlaylistState, not the persisted
         // SharedPlaylistStore.
         DeepLinkRouter(
            sharedPlaylistHandler = get<SharedPlaylistState>(),
            sourceHandler = get<BillingCodeHolder>(),
            billingHandler = get<SupporterReturnController>(),
        )
    }



    /**
     * SharedPlaylistClient - HTTP client for the shared playlist API.
     * Depends on:
     * - HttpClient -> Ktor client
     * - EnvironmentManager -> environment manager
     * - UserSessionAuthTokenProvider -> auth token
     * - EntitlementManager -> user entitlements
     */
    module.single<SharedPlaylistClient> {

         // The token provider itself is passed in, not a token value.
         SharedPlaylistClient(
            client = get<HttpClient>(),
            tangleConfig = get<EnvironmentManager>(),
            tangleAuth = get<UserSessionAuthTokenProvider>(),
            authSession = get<EntitlementManager>(),
        )
    }

    /**
     * SharedPlaylistStore - preference storage for shared playlists.
     * Depends on:
     * - PreferencesDao -> preference storage
     */
    module.single<SharedPlaylistStore> {

         SharedPlaylistStore(
            prefs = get<PreferencesDao>(),
        )
    }

    /**
     * SharedTrackMaterializer - turns shared tracks into local ones.
     * Depends on:
     * - TrackRepository -> track database
     * - SourceRepository -> source management
     * - Logger2 -> logging
     */
    module.single<SharedTrackMaterializer> {

         SharedTrackMaterializer(
            trackRepository = get<TrackRepository>(),
            sourceRepository = get<SourceRepository>(),
            logger = get<Logger2>(),
        )
    }

    /**
     * SharedPlaylistSyncer - combines remote API and local storage.
     * Depends on:
     * - SharedPlaylistClient -> remote operations
     * - TrackRepository, SourceRepository -> local storage
     * - SharedTrackMaterializer -> sync logic
     * - SharedPlaylistStore -> persisted shared playlist state
     * - Logger2 -> logging
     */
    module.single<SharedPlaylistSyncer> {

         // syncManager is filled with the SharedTrackMaterializer singleton. The client and store
         // here are the same instances the coordinator receives.
         SharedPlaylistSyncer(
            platform = get<SharedPlaylistClient>(),
            trackRepository = get<TrackRepository>(),
            sourceRepository = get<SourceRepository>(),
            trackSyncer = get<SharedTrackMaterializer>(),
            stateStore = get<SharedPlaylistStore>(),
            logger = get<Logger2>(),
        )
    }

    /**
     * SharedPlaylistCoordinator - orchestrates playlist state and entitlement.
     * Depends on:
     * - DevOptionsFlagStateSource -> dev flags
     * - AuthStateService -> auth session state
     * - EntitlementManager -> entitlements
     * - AuthEventSource -> auth event stream
     * - AppLifecycleTracker -> app lifecycle state
     * - SharedPlaylistClient -> remote operations
     * - SharedPlaylistSyncer -> playlist operations
     * - SharedPlaylistStore -> persisted shared playlist state
     * - TrackRepository -> tracks
     * - SharedPlaylistState -> shared playlist state
     * - EnvironmentManager -> environment
     * - TopicObserver -> topic subscriptions
     * - AppScope -> coroutine scope
     */
    module.single<SharedPlaylistCoordinator> {
         // appScope must use the "AppScope" qualifier. An unqualified CoroutineScope request would
         // not match that definition.
         SharedPlaylistCoordinator(
            featureFlags = get<DevOptionsFlagStateSource>(),
            authSession = get<AuthStateService>(),
            authProfile = get<EntitlementManager>(),
            authSignals = get<AuthEventSource>(),
            analytics = get<AppLifecycleTracker>(),
            remoteClient = get<SharedPlaylistClient>(),
            joiner = get<SharedPlaylistSyncer>(),
            localStore = get<SharedPlaylistStore>(),
            tagStore = get<TrackRepository>(),
            inviteChecker = get<SharedPlaylistState>(),
            serverEnvironment = get<EnvironmentManager>(),
            sourceRegistry = get<TopicObserver>(),
            scope = get<CoroutineScope>(named("AppScope")),
            logger = get<Logger2>(),
        )
    }
}
