package com.velnoro.platform.search

/** Which cross-platform merges a search session reports to the match cache. */
enum class MergeReportingPolicy {
    /** Report nothing. */
    NONE,

    /** Report only strong merges (capture searches). */
    STRONG_ONLY,

    /** Report every merge. */
    FULL,
}
