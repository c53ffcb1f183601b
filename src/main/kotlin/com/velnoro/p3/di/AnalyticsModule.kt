/*
 * Registers analytics in Koin: one SessionTracker supplies the session id to a properties
 * provider, which PostHogAnalytics reads for every event before GatedEventSink wraps it with the
 * preferences. CrashReporter appends to a JSONL file in the data directory and posts to the
 * PostHog host, while AppLifecycleTracker sends through the same AnalyticsTracker singleton and
 * SessionTracker. Both senders check shouldEnablePostHog on each call, not once at creation. Koin
 * singles are built on first get, so the flag store lookup inside them runs only at the first
 * enablement check.
 */
package com.velnoro.p3.di

import com.velnoro.app.createPlatformInfo
import com.velnoro.app.platform.features.DemoFlagStore
import com.velnoro.app.platform.features.isDebug
import com.velnoro.p3.analytics.AnalyticsFlags
import com.velnoro.p3.analytics.AnalyticsPropertiesProvider
import com.velnoro.p3.analytics.AnalyticsTracker
import com.velnoro.p3.analytics.AppLifecycleTracker
import com.velnoro.p3.analytics.GatedEventSink
import com.velnoro.p3.analytics.PostHogAnalytics
import com.velnoro.p3.analytics.SessionTracker
import com.velnoro.p3.analytics.crash.CrashAppInfo
import com.velnoro.p3.analytics.crash.CrashReporter
import com.velnoro.p3.analytics.crash.HttpCaptureTransport
import com.velnoro.p3.platform.tangle.TangleDirectoryResolver
import java.io.File
import velmevia.shared.BuildConfig
import com.velnoro.p3.api.billing.DistributionChannel
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.platform.billing.DistributionChannelResolver
import org.koin.dsl.module

/**
 * Koin module for PostHog analytics DI bindings.
 * 4 external dependencies: HttpClient, AppScope CoroutineScope, String("appVersion"), PreferencesRepository
 * Note: userId is read from PreferencesRepository on each call of getUserId rather than once
 * when the analytics instance is created.
 */
val analyticsModule =
    module {
        // A single instance, so analytics events and lifecycle events report the same session id.
        single<SessionTracker> { SessionTracker() }
        single<AnalyticsPropertiesProvider> {
            val sessionTracker = get<SessionTracker>()
            val appVersion = get<String>(org.koin.core.qualifier.named("appVersion"))
            // The channel is resolved once when the provider is built, but the map below is
            // rebuilt on every call, so a new session id shows up on the next event.
            val channel = DistributionChannelResolver.resolve()
            AnalyticsPropertiesProvider {
                buildMap {
                    put("platform", channel.platformName())
                    // orEmpty turns a missing system property into an empty string, so the map
                    // never holds null.
                    put("os_version", System.getProperty("os.version").orEmpty())
                    put("app_version", appVersion)
                    put("distribution_channel", channel.wire)
                    // The backslash escapes Kotlin's string template, so the key is literally
                    // "$session_id" and not an interpolated variable.
                    put("\$session_id", sessionTracker.sessionId)
                }
            }
        }
        single<AnalyticsTracker> {
            val propertiesProvider = get<AnalyticsPropertiesProvider>()
            // The Koin instance is captured so the lazy lambda can still resolve DemoFlagStore
            // when it first runs, after this definition has returned.
            val koin = getKoin()
            // Team-member gate: the "analytics-team-member" flag also enables analytics,
            // looked up lazily since the flag store may not be registered.
            val teamMemberFlowLazy =
                lazy {
                    // getOrNull yields null when no DemoFlagStore is registered; lazy caches that
                    // result, null included, from the first evaluation on.
                    koin.scopeRegistry.rootScope
                        .getOrNull<DemoFlagStore>()
                        ?.flagFlow("analytics-team-member", false)
                }
            GatedEventSink(
                sink =
                    PostHogAnalytics(
                        httpClient = get(),
                        scope = get(org.koin.core.qualifier.named("AppScope")),
                        getUserId = { get<PreferencesRepository>().userId },
                        getProperties = propertiesProvider::current,
                        isEnabled = {
                            shouldEnablePostHog(teamMemberFlowLazy)
                        },
                    ),
                preferences = get(),
            )
        }
        // Crash reports are stored in the data folder and sent to PostHog's capture endpoint under the same gate
        // as the analytics events.
        single<CrashReporter> {
            val preferences = get<PreferencesRepository>()
            // A separate lazy with its own cached lookup, independent of the event tracker's.
            val teamMemberFlowLazy = lazy { getKoin().scopeRegistry.rootScope.getOrNull<DemoFlagStore>()?.flagFlow("analytics-team-member", false) }
            CrashReporter(
                file = File(TangleDirectoryResolver.tangleDataDir(), "crash-reports.jsonl"),
                transport = HttpCaptureTransport(BuildConfig.POSTHOG_HOST),
                appInfo = CrashAppInfo(
                    buildId = null,
                    appVersion = get(org.koin.core.qualifier.named("appVersion")),
                    distributionChannel = DistributionChannelResolver.resolve().wire,
                    osName = System.getProperty("os.name").orEmpty(),
                    osVersion = System.getProperty("os.version").orEmpty(),
                    osArch = System.getProperty("os.arch").orEmpty(),
                    javaVersion = System.getProperty("java.version").orEmpty(),
                ),
                apiKey = BuildConfig.POSTHOG_API_KEY,
                userId = { preferences.userId },
                isEnabled = { preferences.isAnalyticsEnabled() && shouldEnablePostHog(teamMemberFlowLazy) },
                scope = get(org.koin.core.qualifier.named("AppScope")),
            )
        }
        single<AppLifecycleTracker> {
            AppLifecycleTracker(
                sink = get<AnalyticsTracker>(),
                preferences = get(),
                appVersion = get(org.koin.core.qualifier.named("appVersion")),
                session = get<SessionTracker>(),
            )
        }
    }

/**
 * True if any source allows it. For example, a release build with AnalyticsFlags.enabled false and
 * the team flag true gives true, while a missing flag store gives null, and null == true is false.
 */
private fun shouldEnablePostHog(teamMemberFlowLazy: Lazy<kotlinx.coroutines.flow.StateFlow<Boolean>?>) =
    isDebug() || AnalyticsFlags.enabled || teamMemberFlowLazy.value?.value == true

/**
 * The three desktop channels all map to "desktop". Because the when has no else branch, adding a
 * DistributionChannel constant fails compilation until it is mapped here.
 */
fun DistributionChannel.platformName(): String =
    when (this) {
        DistributionChannel.IOS_APP_STORE -> "ios"
        DistributionChannel.ANDROID_PLAY -> "android"
        DistributionChannel.WEB -> "web"
        DistributionChannel.DESKTOP_DIRECT,
        DistributionChannel.DESKTOP_MAC_APP_STORE,
        DistributionChannel.DESKTOP_WINDOWS_STORE,
        -> "desktop"
    }
