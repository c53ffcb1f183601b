/*
 * Turns text into a set of distinct tokens by normalizing it and stripping accents. It splits on
 * runs of non-letter, non-digit characters and drops one-character pieces.
 */
package com.velnoro.platform.search

import com.velnoro.domain.merge.normalizeText
import com.velnoro.domain.merge.stripAccents

internal object SearchTokenizer {
  fun tokenize(value: String): Set<String> =
    normalizeText(value)
      .stripAccents()
      .split(TOKEN_SEPARATOR)
      .asSequence()
      .map(String::trim)
      .filter { it.length > 1 }
      .toSet()

  private val TOKEN_SEPARATOR = Regex("[^\\p{L}\\p{N}]+")
}
