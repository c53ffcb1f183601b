package com.velnoro.p3.analytics

import com.velnoro.p3.domain.PreferencesRepository

/**
 * Analytics gate: forwards events to the wrapped tracker only while the
 * analytics preference is enabled.
 */
class GatedEventSink(
    private val sink: AnalyticsTracker,
    private val preferences: PreferencesRepository,
) : AnalyticsTracker {

    override fun track(name: String, key: String, value: Any?) {
        // Checked on every call, so a preference change applies to the next event without
        // rebuilding the sink. Events dropped here are not queued or replayed.
        if (!preferences.isAnalyticsEnabled()) return
        sink.track(name, key, value)
    }

    override fun track(name: String, properties: Map<String, Any>) {
        if (!preferences.isAnalyticsEnabled()) return
        sink.track(name, properties)
    }

    override fun track(name: String) {
        if (!preferences.isAnalyticsEnabled()) return
        sink.track(name)
    }
}
