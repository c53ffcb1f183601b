package com.velnoro.p3.analytics

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import velmevia.shared.BuildConfig

/**
 * Sends analytics events to PostHog's capture endpoint at [BuildConfig.POSTHOG_HOST].
 *
 * [isEnabled] is asked on every event; while it is false nothing is sent. Each event carries the
 * user id from [getUserId] and the common properties from [getProperties], overridden by the
 * event's own. Sending runs in [scope]; a failed send is dropped.
 */
class PostHogAnalytics(
    private val httpClient: HttpClient,
    private val scope: CoroutineScope,
    private val getUserId: () -> String,
    private val getProperties: () -> Map<String, Any>,
    private val isEnabled: () -> Boolean,
) : AnalyticsTracker {

    override fun track(name: String) = track(name, emptyMap())

    override fun track(name: String, key: String, value: Any?) =
        track(name, if (value == null) emptyMap() else mapOf(key to value))

    override fun track(name: String, properties: Map<String, Any>) {
        if (!isEnabled()) return
        val body = buildJsonObject {
            put("api_key", BuildConfig.POSTHOG_API_KEY)
            put("event", name)
            put("distinct_id", getUserId())
            put("properties", JsonObject(toJsonMap(getProperties() + properties)))
            put("timestamp", Clock.System.now().toString())
        }
        scope.launch {
            runCatching {
                httpClient.post("${BuildConfig.POSTHOG_HOST.trimEnd('/')}/capture/") {
                    contentType(ContentType.Application.Json)
                    setBody(body.toString())
                }
            }
        }
    }
}
