/*
 * Compares search contexts so higher scores sort first.
 */
package com.velnoro.app.domain.capture

import com.velnoro.platform.search.SearchContext

/** Orders results by descending score. */
internal class ScoreComparator<T> : Comparator<SearchContext> {
    override fun compare(a: SearchContext?, b: SearchContext?): Int {
        // Reversed arguments give descending order; null input throws.
        return compareValues(b!!.score, a!!.score)
    }
}
