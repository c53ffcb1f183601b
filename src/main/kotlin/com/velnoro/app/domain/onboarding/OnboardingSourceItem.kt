/*
 * One entry in the onboarding source list; both IDs are optional and nothing here ties them to the
 * two flags.
 */
package com.velnoro.app.domain.onboarding

import com.velnoro.p3.domain.sources.ComingSoonSourceId

data class OnboardingSourceItem(
    val id: SourceId? = null,
    val comingSoonId: ComingSoonSourceId? = null,
    val title: String,
    val description: String,
    val isAvailable: Boolean = true,
    val isComingSoon: Boolean = false,
)
