package com.velnoro.p3.domain.feedback

/** The tone of a [Feedback]. */
enum class FeedbackIntent {
    Neutral,
    Info,
    Success,
    Warning,
    Critical,
}
