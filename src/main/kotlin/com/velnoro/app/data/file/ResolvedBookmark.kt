/*
 * Holds the path a bookmark resolved to and whether its data was reported stale.
 */
package com.velnoro.app.data.file

data class ResolvedBookmark(val path: String, val isStale: Boolean)
