/*
 * Checks which lifecycle events AppLifecycleTracker sends through GatedEventSink to
 * PostHogAnalytics, by capturing every request a MockEngine receives. All trackers in a test share
 * the preferences, so the first-start mark and the opt-out carry from one tracker to the next,
 * while each tracker gets a new session. Sending runs asynchronously, so event names are collected
 * by polling and compared in sorted order.
 */
package com.velnoro.p3.analytics

import com.russhwolf.settings.PropertiesSettings
import com.velnoro.app.data.preferences.SettingsPreferencesRepository
import com.velnoro.p3.di.AppModules4
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respondOk
import io.ktor.client.request.HttpRequestData
import io.ktor.http.content.TextContent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Test
import org.koin.dsl.koinApplication
import java.util.Properties
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.assertEquals

class AnalyticsJobTest {

    /**
     * The engine appends from the client's threads while the test reads, hence a copy-on-write
     * list.
     */
    private val sent = CopyOnWriteArrayList<HttpRequestData>()
    private val client = HttpClient(MockEngine { request -> sent += request; respondOk() })
    /**
     * JUnit makes a new instance per test, so each test starts with fresh preferences and no first
     * start recorded.
     */
    private val preferences = SettingsPreferencesRepository(
        PropertiesSettings(Properties()),
        AppModules4.RootSyncForwarder(koinApplication().koin),
        ready = true,
    )

    private fun tracker(): AppLifecycleTracker {
        val session = SessionTracker()
        val sink = GatedEventSink(
            sink = PostHogAnalytics(
                httpClient = client,
                scope = CoroutineScope(Dispatchers.Unconfined),
                getUserId = { "user-1" },
                getProperties = { mapOf("\$session_id" to session.sessionId) },
                isEnabled = { true },
            ),
            preferences = preferences,
        )
        return AppLifecycleTracker(sink, preferences, appVersion = "3.1.0", session = session)
    }

    /** Sending runs on the client's own threads: waits until [count] requests arrived, sorted by event name. */
    private fun sentEvents(count: Int): List<String> {
        val deadline = System.currentTimeMillis() + 3_000
        while (sent.size < count && System.currentTimeMillis() < deadline) Thread.sleep(10)
        // The extra wait lets any requests beyond count arrive, so a test can see that no more
        // were sent.
        Thread.sleep(100)
        return eventNames().sorted()
    }

    private fun eventNames(): List<String> = sent.map { request ->
        val body = Json.parseToJsonElement((request.body as TextContent).text).jsonObject
        body.getValue("event").jsonPrimitive.content
    }

    @Test
    fun `the first start is announced once, and nothing is sent once analytics is turned off`() {
        tracker().onAppOpened()
        tracker().onAppOpened()
        // Two starts give first_opened once and opened twice.
        assertEquals(listOf("app.first_opened", "app.opened", "app.opened"), sentEvents(3))
        assertEquals("/capture/", sent.first().url.encodedPath)

        preferences.setAnalyticsEnabled(false)
        val afterOptOut = tracker()
        afterOptOut.onAppOpened()
        afterOptOut.onForegroundChanged(false)
        // Waiting for a fourth request runs out the deadline, and still only three were sent.
        assertEquals(3, sentEvents(4).size)
    }

    @Test
    fun `background and foreground events are sent only on real transitions after the start`() {
        val lifecycle = tracker()
        lifecycle.onForegroundChanged(false)
        lifecycle.onForegroundChanged(true)
        // Changes before onAppOpened send nothing; the wait times out with an empty list.
        assertEquals(emptyList(), sentEvents(1))

        lifecycle.onAppOpened()
        // The app is already in the foreground, so no event is sent; the next two calls are real
        // transitions.
        lifecycle.onForegroundChanged(true)
        lifecycle.onForegroundChanged(false)
        lifecycle.onForegroundChanged(true)
        assertEquals(listOf("app.backgrounded", "app.first_opened", "app.foregrounded", "app.opened"), sentEvents(4))
    }
}
