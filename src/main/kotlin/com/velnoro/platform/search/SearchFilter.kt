/*
 * Takes search matches and a query, and returns the matches to keep.
 */
package com.velnoro.platform.search

import com.velnoro.music.platform.SearchMatch

internal fun interface SearchFilter {
  fun filter(candidates: List<SearchMatch>, query: String): List<SearchMatch>
}
