package com.velnoro.domain.sync.review

object StringFallbacks {
/** Returns the first of [primary] and [secondary] that isn't null or blank, else [fallback]. */
fun firstNonBlank(
    primary: String?,
    secondary: String?,
    fallback: String,
): String {
    // Whitespace-only text counts as blank, so "  " falls through to secondary.
    if (!primary.isNullOrBlank()) return primary
    if (!secondary.isNullOrBlank()) return secondary
    return fallback
}
}
