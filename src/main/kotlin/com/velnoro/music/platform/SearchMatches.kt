/*
 * A PlainTextMatch is judged by its own source, and every other match by its source type.
 */
package com.velnoro.music.platform

import com.velnoro.djlibrary.domain.core.Source

fun displayNameOf(match: SearchMatch): String = when (match) {
    is SearchMatch.PlainTextMatch -> match.source?.displayName ?: match.sourceType.displayName()
    else -> match.sourceType.displayName()
}

fun holdsAnySource(match: SearchMatch, sources: Collection<Source>): Boolean {
    return when (match) {
        is SearchMatch.PlainTextMatch -> match.source.holdsAnyOf(sources)
        else -> sources.any { source -> source.type == match.sourceType }
    }
}
