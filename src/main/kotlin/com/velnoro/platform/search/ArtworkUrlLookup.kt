/*
 * Top-level function forwarding a search match's artwork URL lookup to MatchFinder.
 */
package com.velnoro.platform.search

import com.velnoro.music.platform.SearchMatch

fun getArtworkUrl(match: SearchMatch): String? = MatchFinder.getArtworkUrl(match)
