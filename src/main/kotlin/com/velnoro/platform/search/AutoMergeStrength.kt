package com.velnoro.platform.search

/** How sure an automatic merge proposal is: STRONG passes the strong threshold, SOFT only the base one. */
internal enum class AutoMergeStrength {
    STRONG,
    SOFT,
}
