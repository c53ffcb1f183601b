/*
 * The three outcomes of deciding whether to show onboarding: still loading, skip, or show.
 */
package com.velnoro.app.domain.onboarding

sealed interface OnboardingRoute {
    data object Loading : OnboardingRoute
    data object SkipToMain : OnboardingRoute
    data object ShowOnboarding : OnboardingRoute
}
