package com.velnoro.app.domain.onboarding

/** The screens of the onboarding flow, in order. */
enum class OnboardingStep {
    Loading,
    Welcome,
    ChooseSource,
    ConnectSource,
    SourceConnected,
}
