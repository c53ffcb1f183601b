package com.velnoro.p3.analytics

import com.velnoro.p3.domain.PreferencesRepository
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Drives the app lifecycle analytics events:
 *  - `app.first_opened` once per install, then `app.opened` on every
 *    app-opened call;
 *  - `app.backgrounded` / `app.foregrounded` with the session and
 *    background durations.
 */
class AppLifecycleTracker(
    private val sink: AnalyticsTracker,
    private val preferences: PreferencesRepository,
    private val appVersion: String,
    private val session: SessionTracker = SessionTracker(),
    private val clock: Clock = Clock.System,
) {
    private val _foreground = MutableStateFlow(true)
    val foreground: StateFlow<Boolean> = _foreground.asStateFlow()

    /** Flips to true at the first app-opened call; guards against
     * background/foreground callbacks arriving before it. */
    private var started = false
    private var foregroundedAt: Instant? = null

    fun onAppOpened() {
        val props = mapOf<String, Any>("app_version" to appVersion)
        // first_opened is sent before app.opened, and the flag is stored only after that event is
        // tracked.
        if (!preferences.hasTrackedFirstOpen()) {
            sink.track("app.first_opened", props)
            preferences.setTrackedFirstOpen(true)
        }
        sink.track("app.opened", props)

        started = true
        // If the app opens in background, the next foreground transition sets the start time
        // instead.
        if (_foreground.value) {
            foregroundedAt = clock.now()
        }
    }

    /** Records a foreground/background transition. */
    fun onForegroundChanged(value: Boolean) {
        // Repeated values are dropped, so each event marks a real transition.
        if (_foreground.value == value) return
        // Updated even before start, so the app-opened call sees the real foreground state.
        _foreground.value = value
        if (!started) return // the app-opened call owns this transition

        if (value) {
            // Null when there is no background mark and is then sent as 0; 90.5 seconds away is
            // sent as 90.
            val away = session.consumeBackgroundDuration()
            foregroundedAt = clock.now()
            sink.track(
                "app.foregrounded",
                mapOf("background_duration_s" to (away?.inWholeSeconds ?: 0L)),
            )
        } else {
            session.markBackgrounded()
            val shown = foregroundedAt?.let { clock.now() - it }
            foregroundedAt = null
            sink.track(
                "app.backgrounded",
                mapOf("session_duration_s" to (shown?.inWholeSeconds ?: 0L)),
            )
        }
    }
}
