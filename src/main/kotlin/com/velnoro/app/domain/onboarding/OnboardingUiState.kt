/*
 * Holds the whole onboarding screen state as one immutable value; the defaults describe a fresh
 * start on the Welcome step with nothing selected and completion disabled.
 */
package com.velnoro.app.domain.onboarding

/**
 * The Rekordbox path defaults to null and rekordboxLibraryPathValid to false; they are separate
 * fields, and nothing here keeps them consistent.
 */
data class OnboardingUiState(
    val step: OnboardingStep = OnboardingStep.Welcome,
    val availableSources: List<OnboardingSourceItem> = emptyList(),
    val selectedSource: SourceId? = null,
    val hasConfiguredAnySource: Boolean = false,
    val isCompletionEnabled: Boolean = false,
    val isLoading: Boolean = false,
    val error: String? = null,
    // File source draft
    val fileSourceDraftName: String = "",
    val fileSourceDraftPath: String = "",
    val fileSourceDraftTypeIndex: Int = 0,
    val restoreDbFilePath: String = "",
    val isAnalyticsEnabled: Boolean = true,
    // Rekordbox source library path
    val rekordboxLibraryPath: String? = null,
    val rekordboxLibraryPathValid: Boolean = false,
    val rekordboxLibraryErrorText: String? = null,
)
