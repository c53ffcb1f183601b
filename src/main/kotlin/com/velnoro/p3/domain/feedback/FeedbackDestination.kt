package com.velnoro.p3.domain.feedback

/** Where a [Feedback] leads when opened. */
enum class FeedbackDestination {
    ResolveDuplicates,
}
