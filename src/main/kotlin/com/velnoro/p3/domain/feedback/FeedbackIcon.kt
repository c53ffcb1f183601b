package com.velnoro.p3.domain.feedback

/** Icon shown with a [Feedback]. */
enum class FeedbackIcon {
    Check,
    TangleBrand,
    WarningOctagon,
}
