/*
 * Koin bindings for the app's sign-in session, tokens, account and billing event streams, play-on
 * devices, keychain sync, entitlements, supporter billing and guest collections. SessionStore
 * feeds AuthStateService, which in turn feeds UserSessionAuthTokenProvider. Most network clients
 * and coordinators take that one provider for their tokens. Each binding is a single that is built
 * on first lookup and then reused. KeychainSyncManager is the exception: it is built and started
 * when Koin starts, and so are the bindings it resolves. When the graph closes, the token
 * provider's refresh lock is taken so that no token refresh outlives it.
 */
package com.velnoro.p3.di

import com.russhwolf.settings.Settings
import com.velnoro.p3.analytics.AppLifecycleTracker
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.billing.SupporterReturnController
import com.velnoro.p3.domain.guestcollection.BillingCodeHolder
import com.velnoro.p3.domain.guestcollection.GuestCollectionHandoff
import com.velnoro.p3.logging.Logger2
import com.velnoro.music.platform.BuildBranch
import com.velnoro.music.platform.SettingsProvider
import com.velnoro.platform.auth.AccountEventStreamClient
import com.velnoro.platform.auth.AuthApi
import com.velnoro.platform.auth.AuthApi2
import com.velnoro.platform.auth.AuthEventSource
import com.velnoro.platform.auth.AuthStateService
import com.velnoro.platform.auth.EmailConfirmationCoordinator
import com.velnoro.platform.auth.EntitlementManager
import com.velnoro.platform.auth.EntitlementServiceConfig
import com.velnoro.platform.auth.LoginController
import com.velnoro.platform.auth.SessionStore
import com.velnoro.platform.billing.BillingApiClient
import com.velnoro.platform.billing.DistributionChannelResolver
import com.velnoro.platform.billing.FallbackTokenProvider
import com.velnoro.platform.billing.PurchaseHandlerProvider
import com.velnoro.platform.billing.SubscriptionCoordinator
import com.velnoro.platform.billing.SupporterOfferRepository
import com.velnoro.p3.platform.guest.GuestCollectionsClient
import com.velnoro.app.platform.keychain.KeychainApiClient
import com.velnoro.app.platform.keychain.KeychainApiClient2
import com.velnoro.app.platform.keychain.KeychainSyncManager
import com.velnoro.p3.platform.keychain.KeychainSourceReactivator
import com.velnoro.app.platform.keychain.MusicServerKeychainSync
import com.velnoro.music.platform.opensubsonic.OpenSubsonicAccountStore
import com.velnoro.p3.platform.playon.DeviceStateHolder
import com.velnoro.p3.platform.playon.PlayOnDeviceManager
import com.velnoro.p3.platform.playon.TrackSyncResolver
import com.velnoro.platform.tangle.EnvironmentManager
import com.velnoro.platform.tangle.UserSessionAuthTokenProvider
import com.velnoro.music.platform.withAuthPrefix
import io.ktor.client.HttpClient
import kotlinx.coroutines.runBlocking
import org.koin.core.module.dsl.onClose
import org.koin.core.module.dsl.withOptions
import org.koin.core.qualifier.named
import org.koin.dsl.module

object AppModule {
    /**
     * Parameters that are filled by a bare get() are resolved by their declared type. Only the
     * bindings with a named qualifier ("AppScope", "billingEventStream") need the name to match.
     */
    val appModule = module {
        // Authentication foundation
        // SessionStore: backed by settings under the auth prefix
        single<SessionStore> {
            // The settings are created here instead of being resolved from the graph, so the
            // session is kept in a store named by the auth-prefixed build branch.
            val settings = SettingsProvider.createSettings(
                name = BuildBranch.withAuthPrefix()
            )
            SessionStore(settings)
        }

        // This one AuthStateService instance is handed on as authSession, failureHandler,
        // authManager or authRepository. Login, entitlement, billing, email and guest flows
        // therefore all see the same auth state.
        single<AuthStateService> { AuthStateService(get<SessionStore>(), get<Logger2>()) }

        single<AuthApi> { AuthApi(get<HttpClient>(), get<EnvironmentManager>()) }

        // Every caller below shares this one provider, so all of them go through the same
        // refreshMutex that the close hook locks.
        single<UserSessionAuthTokenProvider> {
            UserSessionAuthTokenProvider(
                sessionStore = get<AuthStateService>(),
                httpClient = get<HttpClient>(),
                apiConfig = get<EnvironmentManager>(),
                logger = get<Logger2>(),
            )
        } withOptions {
            // The graph closes at the end of a run: a refresh in flight stores its tokens first, and none starts after.
            onClose { provider -> runBlocking { provider?.refreshMutex?.lock() } }
        }
        // AuthApi2 differs from AuthApi in that it also gets the token provider, so its requests
        // can carry the user session token.
        single<AuthApi2> {
            AuthApi2(
                httpClient = get<HttpClient>(),
                tangleConfig = get<EnvironmentManager>(),
                tokenStore = get<UserSessionAuthTokenProvider>(),
            )
        }

        // LoginController reports its failures to the shared AuthStateService.
        single<LoginController> {
            LoginController(repository = get<AuthApi2>(), failureHandler = get<AuthStateService>())
        }

        // Register AuthEventSource - always present for callers, but a no-op when the
        // environment is not ready.
        single<AuthEventSource> {
            // Only start account events if the environment was successfully configured
            val environmentManager = get<EnvironmentManager>()

            // isReady is read only once, when this single is first resolved. If the environment
            // becomes ready after that, this binding stays EMPTY until the Koin graph is rebuilt.
            if (!environmentManager.isReady) {
                AuthEventSource.EMPTY
            } else {
                // This is the unqualified AuthEventSource, so KeychainSyncManager and
                // EntitlementManager receive this account stream or EMPTY. It runs in the shared
                // AppScope and is given the current play-on device state.
                AccountEventStreamClient(
                    httpClient = get(),
                    sessionSettings = environmentManager,
                    tokenProvider = get<UserSessionAuthTokenProvider>(),
                    scope = get(named("AppScope")),
                    logger = get(),
                    deviceState = get<DeviceStateHolder>().deviceState,
                )
            }
        }

        // Register billing event stream - a no-op when the environment is not ready.
        single<AuthEventSource>(named("billingEventStream")) {
            val environmentManager = get<EnvironmentManager>()

            // The readiness check runs separately from the account stream's check, so one stream
            // can be live while the other is EMPTY if readiness changes between the two first
            // lookups.
            if (!environmentManager.isReady) {
                AuthEventSource.EMPTY
            } else {
                // Session token provider first, auth state as fallback
                val fallbackTokenProvider = FallbackTokenProvider(
                    delegate = get<UserSessionAuthTokenProvider>(),
                    authSession = get<AuthStateService>(),
                )

                // Compared with the account stream, this stream reads from /billing/stream, gets
                // its tokens through the fallback wrapper and is not given the device state.
                AccountEventStreamClient(
                    httpClient = get(),
                    sessionSettings = environmentManager,
                    tokenProvider = fallbackTokenProvider,
                    scope = get(named("AppScope")),
                    logger = get(),
                    streamPath = "/billing/stream",
                )
            }
        }

        // DeviceStateHolder takes no arguments; the account event stream reads its deviceState
        // when that stream is built.
        single<DeviceStateHolder> {
            DeviceStateHolder()
        }
        // Each unqualified get() is resolved by the constructor's parameter type; only the scope
        // needs the "AppScope" name.
        single<PlayOnDeviceManager> {
            PlayOnDeviceManager(
                authSession = get(),
                source = get(),
                deviceInfo = get(),
                scope = get(named("AppScope")),
                featureFlags = get(),
            )
        }
        // TrackSyncResolver takes two positional arguments, both resolved by type.
        single<TrackSyncResolver> { TrackSyncResolver(get(), get()) }

        // Keychain API Client
        single<KeychainApiClient> {
            KeychainApiClient(
                httpClient = get<HttpClient>(),
                session = get<EnvironmentManager>(),
                tokenProvider = get<UserSessionAuthTokenProvider>(),
            )
        }
        // KeychainApiClient2 is bound to the same instance as KeychainApiClient, so lookups by
        // either type share one client and its state.
        single<KeychainApiClient2> { get<KeychainApiClient>() }

        // Keychain Sync Manager
        single<KeychainSyncManager>(createdAtStart = true) {
            // The update callback looks up KeychainSourceReactivator only when a platform changes, not while
            // this manager is built, so the sync service and its dependencies are not needed at
            // startup.
            KeychainSyncManager(
                apiClient = get<KeychainApiClient>(),
                preferences = get<PreferencesRepository>(),
                authStateSource = get<AuthStateService>(),
                authEventSource = get(),
                scope = get(named("AppScope")),
                logger = get(),
                musicServers = MusicServerKeychainSync(
                    keychainApiClient = get<KeychainApiClient>(),
                    accountStore = get<OpenSubsonicAccountStore>(),
                    preferencesRepository = get<PreferencesRepository>(),
                    logger = get(),
                ),
                platformAction = { platform ->
                    val syncService = get<KeychainSourceReactivator>()
                    syncService.reactivate(platform)
                },
            ).apply {
                // Because the binding is createdAtStart, start() runs when Koin starts. That also
                // builds the account AuthEventSource early, so its readiness check happens at
                // startup.
                start()
            }
        }

        // Keychain Sync Service (sync orchestrator for keychain-triggered sync)
        single<KeychainSourceReactivator> {
            // The reactivator is only fetched from the keychain manager's platform callback, so it
            // is first built on the first platform change.
            KeychainSourceReactivator(
                sourceRepository = get(),
                syncService = get(),
                preferences = get()
            )
        }

        // Auth configuration holder
        single<EntitlementServiceConfig> { EntitlementServiceConfig() }

        // Email confirmation coordination
        single<EmailConfirmationCoordinator> {
            // The coordinator receives the foreground signal from AppLifecycleTracker and keeps
            // pending email data in PreferencesRepository.
            EmailConfirmationCoordinator(
                authApi = get<AuthApi>(),
                authState = get<AuthStateService>(),
                pendingEmailStorage = get<PreferencesRepository>(),
                appScope = get(named("AppScope")),
                logger = get<Logger2>(),
                foreground = get<AppLifecycleTracker>().foreground
            )
        }

        // Auth coordination
        single<EntitlementManager> {
            // authEvents is the unqualified account stream, not the billing stream, and it may be
            // EMPTY. tangleClient is the shared token provider.
            EntitlementManager(
                session = get<AuthStateService>(),
                authApi = get<AuthApi2>(),
                authEvents = get<AuthEventSource>(),
                tangleClient = get<UserSessionAuthTokenProvider>(),
                analytics = get(),
                scope = get(named("AppScope")),
                logger = get<Logger2>(),
                config = get(),
            )
        }

        // Supporter billing API client
        single<BillingApiClient> {
            // This FallbackTokenProvider is a separate instance from the billing stream's. Both
            // wrap the same token provider and AuthStateService.
            BillingApiClient(
                httpClient = get(),
                config = get(),
                tokenSource = FallbackTokenProvider(
                    delegate = get<UserSessionAuthTokenProvider>(),
                    authSession = get<AuthStateService>(),
                ),
            )
        }

        // Supporter offer display
        single<SupporterOfferRepository> {
            // The distribution channel is resolved once, when the repository is first built, and
            // is kept for the life of the graph.
            SupporterOfferRepository(
                gateway = get<BillingApiClient>(),
                channel = DistributionChannelResolver.resolve(),
                logger = get(),
            )
        }

        // BillingCodeHolder takes no arguments, so its single instance is what every injection
        // site of this type receives.
        single<BillingCodeHolder> { BillingCodeHolder() }

        // SupporterReturnController takes no arguments; as a single, all its injection sites
        // receive the same instance.
        single<SupporterReturnController> { SupporterReturnController() }

        // Guest collections client
        single<GuestCollectionsClient> {
            // The guest collections client takes the session token provider directly, with no
            // fallback wrapper.
            GuestCollectionsClient(
                httpClient = get(),
                authSession = get(),
                tokenSource = get<UserSessionAuthTokenProvider>(),
            )
        }

        // Guest collection handoff coordinator
        single<GuestCollectionHandoff> {
            // settings comes from the Settings binding in the graph, not from the auth-prefixed
            // store that was created for SessionStore.
            GuestCollectionHandoff(
                authRepository = get<AuthStateService>(),
                api = get(),
                settings = get<Settings>(),
                scope = get(named("AppScope")),
                logger = get(),
            )
        }

        // Subscription coordinator for purchase flow orchestration
        single<SubscriptionCoordinator> {
            // currentHandler() and resolve() are called once, when the coordinator is first built.
            // A purchase handler that is set after that point is not picked up by this instance.
            SubscriptionCoordinator(
                authManager = get<AuthStateService>(),
                billingRepository = get<BillingApiClient>(),
                urlLauncher = PurchaseHandlerProvider.currentHandler(),
                distributionChannel = DistributionChannelResolver.resolve(),
                logger = get(),
            )
        }
    }
}
