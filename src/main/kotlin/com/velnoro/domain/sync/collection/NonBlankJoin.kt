package com.velnoro.domain.sync.collection

import com.velnoro.music.platform.BuildBranch

/**
 * Appends [separator] to a non-blank string; null for a null or blank string.
 */
internal fun String?.joinNonBlank(separator: String = BuildBranch.branchLabel): String? =
    this?.takeIf { it.isNotBlank() }?.let { nonBlank ->
        if (separator.isBlank()) nonBlank else nonBlank + separator
    }
