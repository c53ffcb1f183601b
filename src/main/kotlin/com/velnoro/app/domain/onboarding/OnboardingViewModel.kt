/*
 * Decides at startup whether the app opens onboarding or goes straight to the main screen, then
 * drives the onboarding steps through two state flows. gateState carries the routing decision and
 * uiState carries the step, the source list, the Rekordbox library fields, loading and error.
 * Callers move the flow forward through startOnboarding, selectSource, onSourceConnected and
 * completeOnboarding. The restore path and the demo-mode path end it in other ways. Preference
 * reads and writes run in coroutines on the shared scope, so state changes land after each call
 * returns. The in-memory source sets shape the source list and the completion analytics.
 */
package com.velnoro.app.domain.onboarding

import com.velnoro.app.platform.features.DevOptionsFlagStateSource
import com.velnoro.p3.analytics.AnalyticsTracker
import com.velnoro.p3.analytics.AppLifecycleTracker
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.domain.sources.ComingSoonSources
import com.velnoro.platform.rekordbox.RekordboxLibraryResolver
import com.velnoro.platform.rekordbox.RekordboxLibraryValidation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * The default scope has its own Job and runs on Dispatchers.Default. The init block, the flag
 * collection and every launched method run there unless a caller passes another scope. Two
 * separate trackers are injected: one records named events and the other records app-open.
 */
class OnboardingViewModel(
    private val preferences: PreferencesRepository,
    private val featureFlags: DevOptionsFlagStateSource,
    private val analytics: AnalyticsTracker,
    private val analyticsTracker: AppLifecycleTracker,
    private val trackDao: TrackDao,
    private val scope: CoroutineScope =
        CoroutineScope(Dispatchers.Default + Job()),
) {
    /**
     * Fetches Logger2.instance() on every access instead of keeping one reference.
     */
    private val logger: Logger2
        get(): Logger2 {
            return Logger2.instance()
        }

    /**
     * Stays Loading until the init coroutine finishes its preference reads, so the UI can hold a
     * splash screen until then.
     */
    private val _gateState = MutableStateFlow<OnboardingRoute>(OnboardingRoute.Loading)
    val gateState: StateFlow<OnboardingRoute> = _gateState

    private val _uiState = MutableStateFlow(OnboardingUiState())
    val uiState: StateFlow<OnboardingUiState> = _uiState

    // Sources already connected in this session; File stays available for further imports.
    private val dismissedSources = mutableSetOf<SourceId>()
    /**
     * Holds every source connected in this session, File included. Its size and keys go into the
     * completion event, and only exitDemoMode clears it.
     */
    private val connectedSources = mutableSetOf<SourceId>()

    init {
        // Runs asynchronously, so the constructor returns before either flow leaves its starting
        // value.
        scope.launch {
            runCatching {
                val onboardingCompleted = preferences.isOnboardingCompleted()
                val demoModeActive = preferences.hasSourceConfigured()
                val hasLocalTracks = trackDao.countTracks() > 0
                val hasConfigured = preferences.hasAnySource()
                val analyticsEnabled = preferences.isAnalyticsEnabled()
                // Finding local tracks also saves the completed flag, so later launches skip
                // onboarding even if the tracks are gone by then.
                if (hasLocalTracks && !onboardingCompleted) {
                    preferences.setOnboardingCompleted(true)
                }

                // Any one of the three conditions skips onboarding. For example, completed=false,
                // demoModeActive=false and 3 tracks gives SkipToMain; only all false gives
                // ShowOnboarding.
                if (onboardingCompleted || demoModeActive || hasLocalTracks) {
                    _gateState.value = OnboardingRoute.SkipToMain
                } else {
                    _gateState.value = OnboardingRoute.ShowOnboarding
                }
                // On the skip path the step stays Loading because the UI routes away. Completion
                // is enabled only when a source is already configured.
                if (_gateState.value == OnboardingRoute.SkipToMain) {
                    _uiState.value = OnboardingUiState(
                        step = OnboardingStep.Loading,
                        availableSources = buildSourceList(),
                        hasConfiguredAnySource = hasConfigured,
                        isCompletionEnabled = hasConfigured,
                        isAnalyticsEnabled = analyticsEnabled,
                    )
                } else {
                    _uiState.value = OnboardingUiState(
                        step = OnboardingStep.Welcome,
                        availableSources = buildSourceList(),
                        hasConfiguredAnySource = hasConfigured,
                        isCompletionEnabled = hasConfigured,
                        isAnalyticsEnabled = analyticsEnabled,
                    )
                }

                logger.debug { "Initialized onboarding gate: completed=$onboardingCompleted, demoModeActive=$demoModeActive, hasLocalTracks=$hasLocalTracks, hasSource=$hasConfigured, analyticsEnabled=$analyticsEnabled, step=${_uiState.value.step}" }
            }.onFailure { error ->
                logger.errorWithThrowable("OnboardingViewModel", error) {
                    "Failed to initialize onboarding state; falling back to Welcome so startup doesn't stay stuck in loading"
                }
                // Any exception from the reads above lands here, so a broken preference store
                // still opens onboarding. Configured and analytics fields keep their
                // OnboardingUiState defaults.
                _gateState.value = OnboardingRoute.ShowOnboarding
                _uiState.value = OnboardingUiState(
                    step = OnboardingStep.Welcome,
                    availableSources = buildSourceList(),
                    error = "We couldn't load startup preferences for this branch. You can continue onboarding, and Tangle will recreate them as needed.",
                )
            }
        }

        // The flag values are ignored here. buildSourceList reads each flag's current value
        // itself, so this only rebuilds the list when either flag changes, and also once when
        // collection starts.
        combine(
            featureFlags.spotifyEnabled(),
            featureFlags.musicServerEnabled(),
        ) { _, _ -> Unit }
            .onEach {
                _uiState.value = _uiState.value.copy(
                    availableSources = buildSourceList(),
                )
            }
            .launchIn(scope)
    }

    /**
     * MusicServer is dropped entirely while its flag is off. Spotify stays listed but is
     * unavailable and marked coming soon while its flag is off. Any source other than File is
     * unavailable once it is in dismissedSources. Coming-soon entries have a null id. Both groups
     * are merged and sorted by lowercase title.
     */
    private fun buildSourceList(): List<OnboardingSourceItem> {
        val sources = SourceId.entries
            .filter { it != SourceId.MusicServer || featureFlags.musicServerEnabled().value }
            .map { sourceId ->
                OnboardingSourceItem(
                    id = sourceId,
                    title = sourceId.getDisplayName(),
                    description = sourceId.getDescription(),
                    isAvailable = (sourceId != SourceId.Spotify || featureFlags.spotifyEnabled().value) &&
                        (sourceId == SourceId.File || sourceId !in dismissedSources),
                    isComingSoon = if (sourceId == SourceId.Spotify) !featureFlags.spotifyEnabled().value else false,
                )
            }

        val comingSoon = ComingSoonSources.sources.map { item ->
            OnboardingSourceItem(
                id = null,
                comingSoonId = item.id,
                title = item.name,
                description = item.description,
                isAvailable = false,
                isComingSoon = true,
            )
        }

        return (sources + comingSoon).sortedBy { it.title.lowercase() }
    }

    /**
     * Moves from Welcome to ChooseSource and clears any earlier error. It records app-open plus
     * two start events.
     */
    fun startOnboarding() {
        analyticsTracker.onAppOpened()
        analytics.track("flow.started", "flow", "onboarding")
        _uiState.value = _uiState.value.copy(
            step = OnboardingStep.ChooseSource,
            error = null,
        )
        analytics.track("onboarding.started")
    }

    fun selectSource(source: SourceId) {
        // Resets the Rekordbox fields so a library path or error from an earlier selection does
        // not show for the new source.
        _uiState.value = _uiState.value.copy(
            step = OnboardingStep.ConnectSource,
            selectedSource = source,
            error = null,
            rekordboxLibraryPath = null,
            rekordboxLibraryPathValid = false,
            rekordboxLibraryErrorText = null,
        )
        analytics.track("onboarding.source_selected", mapOf("platform" to source.asKey()))
        // Rekordbox alone tries to connect in the background with the remembered library as soon
        // as it is selected.
        if (source == SourceId.Rekordbox) {
            scope.launch {
                connectWithLastLibrary()
            }
        }
    }

    private suspend fun connectWithLastLibrary() {
        // Falls back to the default library name when none is remembered. The validator accepts
        // every path, so any Valid result from the resolver is stored and shown.
        val library = preferences.lastRekordboxLibrary() ?: PreferencesRepository.defaultLibraryName()
        resolveRekordboxLibrary(library, { true })
    }

    /**
     * An Invalid result with no library root shows the default name without error text. When a
     * root is present, the validation message is shown.
     */
    private fun applyRekordboxValidation(validation: RekordboxLibraryValidation) {
        _uiState.value = when (validation) {
            is RekordboxLibraryValidation.Valid -> uiState.value.copy(
                rekordboxLibraryPath = validation.libraryRoot,
                rekordboxLibraryPathValid = true,
                rekordboxLibraryErrorText = null,
            )

            is RekordboxLibraryValidation.Invalid -> uiState.value.copy(
                rekordboxLibraryPath = validation.libraryRoot
                    ?: PreferencesRepository.defaultLibraryName(),
                rekordboxLibraryPathValid = false,
                rekordboxLibraryErrorText = if (validation.libraryRoot != null) validation.message else null,
            )
        }
    }

    /**
     * Only turns loading on; completeRestore or onSourceConnectFailed turns it off again.
     */
    fun showRestorePrompt() {
        _uiState.value = _uiState.value.copy(isLoading = true, error = null)
    }

    fun onSourceConnectFailed(message: String?) {
        _uiState.value = _uiState.value.copy(
            isLoading = false,
            error = message,
        )
        // Reports "unknown" when no source is selected, and the error domain is always "unknown".
        val platform = uiState.value.selectedSource?.asKey() ?: "unknown"
        analytics.track(
            "onboarding.source_connect_failed",
            mapOf("platform" to platform, "error_domain" to "unknown"),
        )
    }

    fun onSourceConnected() {
        // Both sets are updated before the list is rebuilt, so the newly connected source already
        // shows as unavailable, File excepted.
        uiState.value.selectedSource?.let { connectedSources.add(it) }
        uiState.value.selectedSource?.takeIf { it != SourceId.File }?.let {
            dismissedSources.add(it)
        }
        _uiState.value = uiState.value.copy(availableSources = buildSourceList(), isLoading = false)
        uiState.value.selectedSource?.let {
            analytics.track("onboarding.source_connected", mapOf("platform" to it.asKey()))
        }
        // The step changes only after markSourceConnected has been saved, so hasAnySource already
        // counts this connection.
        scope.launch {
            preferences.markSourceConnected()
            val hasAnySource = preferences.hasAnySource()
            _uiState.value = uiState.value.copy(
                step = OnboardingStep.SourceConnected,
                hasConfiguredAnySource = hasAnySource,
                isCompletionEnabled = hasAnySource,
            )
        }

    }

    fun setAnalyticsEnabled(enabled: Boolean) {
        // The UI flag flips at once while the preference write follows in the background.
        _uiState.value = uiState.value.copy(isAnalyticsEnabled = enabled)
        scope.launch {
            preferences.setAnalyticsEnabled(enabled)
        }
    }

    /**
     * With requireConnectedSource false, the stored sources are not checked. On refusal the error
     * is set, completion is disabled and onComplete is never called. On success, onComplete runs
     * on the scope's dispatcher after the route switches.
     */
    fun completeOnboarding(
        requireConnectedSource: Boolean,
        onComplete: () -> Unit
    ) {
        scope.launch {
            val hasAnySource = preferences.hasAnySource()
            val canComplete = !requireConnectedSource || hasAnySource
            if (!canComplete) {
                _uiState.value = uiState.value.copy(
                    isCompletionEnabled = false,
                    error = "Please connect at least one source before continuing.",
                )
                return@launch
            }
            preferences.setOnboardingCompleted(true)
            _gateState.value = OnboardingRoute.SkipToMain
            analytics.track(
                "onboarding.completed",
                mapOf(
                    "sources_connected_count" to connectedSources.size,
                    "sources_connected" to connectedSources.map { it.asKey() },
                    "restore_used" to false,
                    "analytics_enabled" to uiState.value.isAnalyticsEnabled,
                ),
            )
            onComplete()
        }

    }

    /**
     * Suspends in the caller's coroutine and leaves gateState unchanged. It reports zero connected
     * sources with restore_used set to true.
     */
    suspend fun completeRestore() {
        preferences.setOnboardingCompleted(true)
        _uiState.value = uiState.value.copy(isLoading = false, error = null)
        analytics.track("onboarding.restore_completed")
        analytics.track(
            "onboarding.completed",
            mapOf(
                "sources_connected_count" to 0,
                "sources_connected" to emptyList<String>(),
                "restore_used" to true,
                "analytics_enabled" to uiState.value.isAnalyticsEnabled,
            ),
        )
    }

    /**
     * Reaches the main screen without saving onboarding as completed.
     */
    fun enterDemoMode() {
        scope.launch {
            preferences.setDemoMode(true)
            _gateState.value = OnboardingRoute.SkipToMain
            _uiState.value = uiState.value.copy(isLoading = false, error = null)
            analytics.track("onboarding.demo_mode_entered")
        }
    }

    fun exitDemoMode() {
        scope.launch {
            preferences.setDemoMode(false)
            // Clearing both sets makes every dismissed source available again before the list is
            // rebuilt for a fresh Welcome step.
            dismissedSources.clear()
            connectedSources.clear()
            _gateState.value = OnboardingRoute.ShowOnboarding
            _uiState.value = OnboardingUiState(
                step = OnboardingStep.Welcome,
                availableSources = buildSourceList(),
                hasConfiguredAnySource = false,
                isCompletionEnabled = false,
                isAnalyticsEnabled = preferences.isAnalyticsEnabled(),
            )
            analytics.track("onboarding.demo_mode_exited")
        }
    }

    /**
     * Returns the same outcome it applies to uiState. Only a Valid result that validateSource
     * accepts is saved as the last library.
     */
    suspend fun resolveRekordboxLibrary(
        libraryRoot: String,
        validateSource: suspend (String) -> Boolean,
    ): RekordboxLibraryValidation {
        val validation = RekordboxLibraryResolver.resolveLibrary(libraryRoot)
        when (validation) {
            is RekordboxLibraryValidation.Invalid -> {
                applyRekordboxValidation(validation)
            }

            is RekordboxLibraryValidation.Valid -> {
                val valid = validateSource(validation.libraryRoot)
                if (!valid) {
                    // Turns a rejected Valid path into Invalid while keeping its root, so the
                    // error text is shown rather than hidden.
                    val failed = RekordboxLibraryValidation.Invalid(
                        "Not connected. Choose the Rekordbox library you used before.",
                        validation.libraryRoot,
                    )
                    applyRekordboxValidation(failed)
                    return failed
                } else {
                    preferences.rememberRekordboxLibrary(validation.libraryRoot)
                    applyRekordboxValidation(validation)
                }
            }
        }
        return validation
    }
}
